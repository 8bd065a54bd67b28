/*
 * Room queries that store polled prices and keep at most ten per symbol.
 */
package ir.brivato.seyad;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PriceDao {
    @Insert
    void insert(PriceEntity price);

    /**
     * Keeps only the symbol's 10 newest rows.
     */
    @Query("DELETE FROM prices WHERE symbol = :symbol AND id NOT IN "
            + "(SELECT id FROM prices WHERE symbol = :symbol ORDER BY timestamp DESC, id DESC LIMIT 10)")
    void trimOldPrices(String symbol);

    /**
     * The symbol's 10 newest rows, newest first.
     */
    @Query("SELECT * FROM prices WHERE symbol = :symbol ORDER BY timestamp DESC, id DESC LIMIT 10")
    List<PriceEntity> getLast10Prices(String symbol);
}
