/*
 * Tests MinimalistMiner, BitcoinMiner and PrimeTable. The miners report only by printing, so mine
 * swaps System.out for a buffer and returns what was written. restore puts the console back even
 * when a test fails. The getwork URL is a static field pointed at a MockWebServer, whose
 * dispatcher scripts the work handed out and the answer that ends mining.
 */
package net.syvotro.cryptomark.syvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;

import net.syvotro.cryptomark.bitcoin.BitcoinMiner;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

public class MinersTest {
    /**
     * 2^24, the fixed-point unit of a chain difficulty: whole links count in units, and the Fermat
     * fraction of the first composite fills the low 24 bits.
     */
    private static final int UNIT = 0x01000000;
    private final PrintStream console = System.out;
    private final MockWebServer server = new MockWebServer();

    @After
    public void restore() throws Exception {
        System.setOut(console);
        server.shutdown();
    }

    /** Runs the miner on the server's getwork and returns what it printed. */
    private String mine(int targetChainLength) throws Exception {
        // Set on every call because the field is static and another test may have changed it.
        RestClient.getworkApiUrl = server.url("/api/rest/mining/getwork").toString();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each status line reach the buffer as it is printed.
        System.setOut(new PrintStream(printed, true));
        new MinimalistMiner(0.05).mine(targetChainLength);
        System.setOut(console);
        return printed.toString();
    }

    @Test
    public void mineWorksOnFetchedWorkAndStopsWhenTheServerAnswersWithoutWork() throws Exception {
        AtomicInteger fetched = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("PUT")) return new MockResponse().setBody("{\"result\": true, \"error\": null}");
                // Only the first GET gets work, with an 80-byte header written as 160 hex digits.
                // Every later GET gets an error, which ends mine.
                if (fetched.getAndIncrement() == 0) {
                    return new MockResponse().setBody("{\"result\": {\"data\": \"d1\", \"header\": \"" + "ab".repeat(80) + "\"}}");
                }
                return new MockResponse().setBody("{\"error\": {\"message\": \"no work\"}}");
            }
        });
        String printed = mine(2);
        // Expects a first status line with all counts zero, at least one more status line, and
        // then the error message on its own line.
        assertTrue(printed, printed.matches("(?s)\rTWN05=0 TWN04=0 TWN03=0 TWN02=0 FERMAT/s=\\d+@\\d+% WEAVE@2 TWIN/m~\\d+  "
                + "\rTWN05=.* TWIN/m~\\d+  \ngetwork: server response error\n"));
        // The first request the server saw is the GET that fetched work.
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void mineStopsWhenTheServerIsUnreachable() throws Exception {
        server.start();
        // Starting and then shutting down leaves a URL whose port refuses connections.
        server.shutdown();
        String printed = mine(0);
        // Target length 0 ends the status line with a two-decimal DIFFEQ reading instead of
        // TWIN/m.
        assertTrue(printed, printed.matches("\rTWN05=0 .* DIFFEQ~\\d+\\.\\d\\d  \ngetwork: server unreachable\n"));
    }

    @Test
    public void bitcoinMinePrintsItsHashRate() {
        // BitcoinMiner.mine never returns, so this buffer throws once a status line has been
        // written, ending mine through the exception.
        ByteArrayOutputStream printed = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                super.write(bytes, offset, length);
                // mine() never returns: the first status line ends it.
                if (toString().contains("BATCH=")) throw new IllegalStateException();
            }
        };
        System.setOut(new PrintStream(printed, true));
        assertThrows(IllegalStateException.class, () -> new BitcoinMiner(0.05).mine());
        // Exactly one status line: hash rate, a four-decimal DIFFEQ and the batch size.
        assertTrue(printed.toString(), printed.toString().matches("\rHASH/s=\\d+ DIFFEQ~\\d+\\.\\d{4} BATCH=\\d+  "));
    }

    @Test
    public void chainDifficultyCountsLinksAndTheFermatFractionOfTheFirstComposite() {
        MinimalistMiner miner = new MinimalistMiner(0.05);
        // 5, 7, 11, 13 and 23 pass; 25 fails with 2^24 mod 25 = 16, leaving 9/25 of a unit.
        assertEquals(5 * UNIT + 9 * UNIT / 25, miner.biTwinChainDifficulty(BigInteger.valueOf(6)));
        // 9 fails at once with 2^8 mod 9 = 4: 5/9 of a unit and no link.
        assertEquals(5L * UNIT / 9, miner.biTwinChainDifficulty(BigInteger.valueOf(10)));
    }

    @Test
    public void primeTableGroupsEndBelowTheSquareOfEachPrime() {
        // Group k ends at the last prime below the square of the k-th prime counted from 0. Group
        // 0 ends below 2² = 4 at 3, and group 3 ends below 7² = 49 at 47.
        PrimeTable table = new PrimeTable(1000);
        assertEquals(3, table.lastPrimeOfGroup(0));
        assertEquals(7, table.lastPrimeOfGroup(1));
        assertEquals(23, table.lastPrimeOfGroup(2));
        assertEquals(47, table.lastPrimeOfGroup(3));
        // Indices start at 0 with 2, so index 15 is 53.
        assertEquals(53, table.primeAt(15));
        // Group 4 ends below 11 squared, 121, but the table knows primes only below its bound.
        assertEquals(97, new PrimeTable(100).lastPrimeOfGroup(4));
    }

    @Test
    public void benchmarkReadingsRiseAboveZero() {
        MinimalistMiner miner = new MinimalistMiner(0.05);
        double diffeq = 0, twinPerMinute = 0;
        // Both readings are taken after three rounds of work, and the last pair is checked.
        for (int round = 0; round < 3; round++) {
            diffeq = miner.workDiffeometer();
            twinPerMinute = miner.workTwinPerMinute();
        }
        assertTrue(diffeq > 0);
        assertTrue(twinPerMinute > 0);
    }
}
