package extract

/** A media extractor; optional ones are loaded as extensions. */
interface Extractor
