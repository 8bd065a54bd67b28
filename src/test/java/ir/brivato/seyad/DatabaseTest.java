/*
 * Robolectric tests of the Room database opened as market-db: how the price DAO trims rows, and
 * how SymbolRepository splits the list by market and replaces it.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.room.Room;

import ir.brivato.seyad.database.SymbolEntity;
import ir.brivato.seyad.database.SymbolRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Room refuses the main thread, as the app's callers know. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on get, so an exception thrown
        // by the work fails the test as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static List<String> names(List<SymbolEntity> entities) {
        List<String> out = new ArrayList<>();
        for (SymbolEntity e : entities) out.add(e.symbol);
        return out;
    }

    @Test
    public void priceDaoKeepsOnlyTheTenNewestPricesOfASymbolNewestFirst() throws Exception {
        // This is the same database file SymbolRepository opens, so both tests work on the app's
        // real schema.
        PriceDao dao = Room.databaseBuilder(context, AppDatabase.class, "market-db").build().priceDao();
        List<PriceEntity> btc = offMain(() -> {
            PriceEntity other = new PriceEntity();
            other.symbol = "ETHIRT";
            other.price = 7;
            other.timestamp = 1;
            dao.insert(other);
            // Trimming after every insert keeps BTCIRT at ten rows or fewer. After 12 inserts,
            // prices 1 and 2 are gone, leaving 12 down to 3, newest first.
            for (int i = 1; i <= 12; i++) {
                PriceEntity e = new PriceEntity();
                e.symbol = "BTCIRT";
                e.price = i;
                e.timestamp = 1000L * i;
                dao.insert(e);
                dao.trimOldPrices("BTCIRT");
            }
            return dao.getLast10Prices("BTCIRT");
        });
        assertEquals(10, btc.size());
        assertEquals(12.0, btc.get(0).price, 0);
        assertEquals(3.0, btc.get(9).price, 0);
        // Trimming BTCIRT leaves the ETHIRT row untouched.
        assertEquals(1, offMain(() -> dao.getLast10Prices("ETHIRT")).size());
    }

    @Test
    public void symbolRepositorySplitsTheMarketsAndReplacesTheList() throws Exception {
        SymbolRepository repo = new SymbolRepository(context);
        offMain(() -> {
            repo.saveSymbols(List.of("BTCIRT", "ETHUSDT", "USDTIRT", "XRPUSDT"));
            return null;
        });
        // USDTIRT falls under IRT only: the split matches the ending, and the name ends in IRT,
        // not USDT.
        assertEquals(List.of("BTCIRT", "USDTIRT"), names(offMain(repo::getIRT)));
        assertEquals(List.of("ETHUSDT", "XRPUSDT"), names(offMain(repo::getUSDT)));
        offMain(() -> {
            // A second save replaces the whole list rather than adding to it.
            repo.saveSymbols(List.of("LTCIRT"));
            return null;
        });
        assertEquals(List.of("LTCIRT"), names(offMain(repo::getAll)));
    }
}
