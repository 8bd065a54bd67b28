package ir.brivato.seyad.database;

import android.content.Context;

import androidx.room.Room;

import ir.brivato.seyad.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored symbol list. Every call blocks on the database, so callers run it off the main
 * thread.
 */
public class SymbolRepository {
    private final AppDatabase db;

    public SymbolRepository(Context context) {
        db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "market-db").build();
    }

    /**
     * Replaces the stored list with these symbols.
     */
    public void saveSymbols(List<String> symbols) {
        List<SymbolEntity> entities = new ArrayList<>();
        for (String s : symbols) entities.add(new SymbolEntity(s));
        db.runInTransaction(() -> {
            db.symbolDao().deleteAll();
            db.symbolDao().insertAll(entities);
        });
    }

    public List<SymbolEntity> getAll() {
        return db.symbolDao().getAll();
    }

    public List<SymbolEntity> getIRT() {
        return db.symbolDao().getEndingWith("IRT");
    }

    public List<SymbolEntity> getUSDT() {
        return db.symbolDao().getEndingWith("USDT");
    }
}
