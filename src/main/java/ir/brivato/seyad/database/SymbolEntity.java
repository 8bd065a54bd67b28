/*
 * One row of the symbols table, keyed by the symbol string, so a symbol is stored at most once.
 */
package ir.brivato.seyad.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "symbols")
public class SymbolEntity {
    @PrimaryKey
    @NonNull
    public String symbol;

    public SymbolEntity(@NonNull String symbol) {
        this.symbol = symbol;
    }
}
