/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package ir.brivato.seyad;

public final class Tools$$ExternalSyntheticBackportWithForwarding0 {}
