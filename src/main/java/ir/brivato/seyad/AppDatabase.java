package ir.brivato.seyad;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import ir.brivato.seyad.database.SymbolDao;
import ir.brivato.seyad.database.SymbolEntity;

/**
 * The "market-db" database: polled prices and the exchange's symbol list.
 */
@Database(entities = {PriceEntity.class, SymbolEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract PriceDao priceDao();

    public abstract SymbolDao symbolDao();
}
