package ir.brivato.seyad;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One polled price of a symbol.
 */
@Entity(tableName = "prices")
public class PriceEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String symbol;
    public double price;
    public long timestamp;
}
