package ir.brivato.seyad.model;

/**
 * Plain holder of growth inputs. Numbers default to 0 and trendPositive defaults to false.
 */
public class GrowthInput {
    public String symbol;
    public double growthPercent;      // درصد رشد قیمت
    public double buyRatio;           // نسبت موج خرید به فروش
    public boolean trendPositive;     // جهت روند
    public double positionNearLow;    // نزدیکی قیمت به کمترین قیمت
    public double orderBookImbalance; // تفاوت حجم خرید و فروش در دفتر سفارشات
}
