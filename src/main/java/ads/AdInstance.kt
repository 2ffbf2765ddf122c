package ads

/** A loaded ad; the AdManager keeps each one under its id. */
class AdInstance
