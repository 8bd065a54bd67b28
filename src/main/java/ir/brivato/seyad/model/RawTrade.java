package ir.brivato.seyad.model;

/**
 * Package-private. It has the fields of Trade, but price and volume are strings.
 */
class RawTrade {

    String type;      // "buy" یا "sell"
    String price;
    String volume;
    long time;
}
