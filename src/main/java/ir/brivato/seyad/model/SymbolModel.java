/*
 * Aggregates what is known about one symbol: stats, trades, candle, signal, risk level and score.
 * Only symbol is final; the rest start as null.
 */
package ir.brivato.seyad.model;

import ir.brivato.seyad.CandleResponse;
import ir.brivato.seyad.tools.SignalCalculator;

public class SymbolModel {

    public final String symbol;
    public MarketStats stats;
    public TradeResponse tradeResponse;
    public TradeResponse.Trade lastTrade;
    public CandleResponse candle;

    public SignalCalculator.SignalType signal;
    public String riskLevel;

    public Double score;

    public SymbolModel(String symbol) {
        this.symbol = symbol;
    }
}
