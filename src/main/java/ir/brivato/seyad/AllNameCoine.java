package ir.brivato.seyad;

/**
 * Symbols the market monitor polls. IRT markets come first; the spinner shows them without "IRT".
 */
public class AllNameCoine {
    public static final String[] SYMBOLS = {
            "BTCIRT", "ETHIRT", "USDTIRT", "LTCIRT", "XRPIRT", "DOGEIRT", "TRXIRT", "ADAIRT",
            "BTCUSDT", "ETHUSDT", "LTCUSDT", "XRPUSDT", "DOGEUSDT", "TRXUSDT"
    };
}
