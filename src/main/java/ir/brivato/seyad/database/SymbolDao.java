/*
 * Room queries over the symbols table: full replacement, reading all rows, and a suffix filter.
 */
package ir.brivato.seyad.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SymbolDao {
    @Query("DELETE FROM symbols")
    void deleteAll();

    /**
     * A row whose key already exists is replaced, so a repeated insert does not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SymbolEntity> symbols);

    @Query("SELECT * FROM symbols")
    List<SymbolEntity> getAll();

    /**
     * Matches any symbol ending in the suffix, e.g. "IRT" matches "BTCIRT"; % or _ inside the
     * suffix still act as wildcards.
     */
    @Query("SELECT * FROM symbols WHERE symbol LIKE '%' || :suffix")
    List<SymbolEntity> getEndingWith(String suffix);
}
