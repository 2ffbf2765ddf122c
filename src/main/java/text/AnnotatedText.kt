/*
 * Wraps a plain string; no annotations are stored with it.
 */
package text

class AnnotatedText(val text: String)
