/*
 * Callback letting callers select a named symbol in an implementer's spinner.
 */
package ir.brivato.seyad;

public interface SymbolSelector {
    void selectSymbolInSpinner(String symbolName);

}
