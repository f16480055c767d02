/*
 * Benchmarks SHA-256 proof of work on random 80-byte headers. work tries nonces 0 up to batchSize
 * and keeps the one with the lowest double hash, with no target check. Each run records its own
 * hash count and time, which rateEquivalentDifficulty turns into a base-16 log scale. The batch
 * size then adapts toward roundTargetSeconds of work, and mine repeats runs forever.
 */
package net.syvotro.cryptomark.bitcoin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public class BitcoinMiner {
    /**
     * Floor for batchSize: adaptation never leaves a batch below 1024 hashes.
     */
    static private int batchMinimumSize = 1024;

    private double batchTargetTime;
    private int batchSize;

    private long hashCount;
    private double cpuTime;

    MessageDigest hasher;
    Random randomizer;

    /**
     * Puts a network difficulty on the same scale as rateEquivalentDifficulty, as log base 16 plus
     * 8; difficulty 1 gives 8 and 65536 gives 12.
     */
    public static double diffeq(double difficulty) {
        return Math.log(difficulty) / Math.log(16d) + 8d;
    }

    public BitcoinMiner(double roundTargetSeconds) {
        batchTargetTime = roundTargetSeconds;
        batchSize = batchMinimumSize;

        hashCount = 0;
        cpuTime = 0.000000001;

        try {
            hasher = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        randomizer = new Random();
    }

    /**
     * Log base 16 of the hashes the last batch's rate would make in 600 seconds; 1,000,000 hash/s
     * gives 6e8 hashes and about 7.3.
     */
    private double rateEquivalentDifficulty() {
        return Math.log(hashCount / cpuTime * 60d * 10d) / Math.log(16d);
    }

    public double rateHashPerSecond() {
        return hashCount / cpuTime;
    }

    private byte[] fromLittleEndianToBigEndian(byte[] little) {
        byte[] big = new byte[little.length];
        for (int i = 0; i < little.length; i++) {
            big[i] = little[little.length - 1 - i];
        }
        return big;
    }

    private byte[] fromBigEndianToLittleEndian(byte[] big) {
        byte[] little = new byte[big.length];
        for (int i = 0; i < big.length; i++) {
            little[i] = big[big.length - 1 - i];
        }
        return little;
    }

    /**
     * Applies SHA-256 twice and reverses the digest bytes, so the value compares as an unsigned
     * little-endian 256-bit number.
     */
    private BigInteger getHeaderHash(byte[] headerBytes) {
        return new BigInteger(1, fromLittleEndianToBigEndian(hasher.digest(hasher.digest(headerBytes))));
    }

    private void work(byte[] workData, byte[] targetData, byte[] submitData) {
        long startTimestamp = System.nanoTime();

        // copy headerBytes
        System.arraycopy(workData, 0, submitData, 0, workData.length);

        // iterate nonce to find lowest hash for the proxy batch
        BigInteger bestHash = BigInteger.valueOf(2L).shiftLeft(256);
        // bestHash starts at 2^257, which is above any 256-bit hash, so the first nonce always
        // becomes the best.
        for (int nonce = 0; nonce < batchSize; nonce++) {
            // toByteArray gives the minimal length, so nonce 5 writes one byte at offset 76 and
            // nonce 300 writes two; nonces only grow, so each write covers the bytes of the one
            // before.
            byte[] nonceBytes = fromBigEndianToLittleEndian(BigInteger.valueOf(nonce).toByteArray());
            System.arraycopy(nonceBytes, 0, workData, 76, nonceBytes.length);
            // hash & check target
            BigInteger hash = getHeaderHash(workData);
            if (hash.compareTo(bestHash) < 0) {
                bestHash = hash;
                System.arraycopy(nonceBytes, 0, submitData, 76, nonceBytes.length);
            }
        }
        // Both values are replaced rather than added to, so the rate methods reflect only the
        // latest batch.
        cpuTime = (System.nanoTime() - startTimestamp) / 1000000000d;
        hashCount = batchSize;

        // adjust proxy batch size for next run from logged rate
        double hashPerSecond = batchSize / cpuTime;
        int proposedBatchSize = (int) Math.round(batchTargetTime * hashPerSecond);
        // The size can at most double or halve per run. A 1024 batch taking 0.01 s is 102400
        // hash/s; a 1 s target proposes 102400, so the size becomes 2048.
        if (proposedBatchSize > batchSize * 2) {
            batchSize *= 2;
        } else if (proposedBatchSize < batchSize / 2) {
            batchSize /= 2;
        } else {
            batchSize = proposedBatchSize;
        }
        if (batchSize < batchMinimumSize) {
            batchSize = batchMinimumSize;
        }
    }

    public double workDiffeometer() {
        // generate random header
        byte[] header = new byte[80];
        randomizer.nextBytes(header);

        // make proof of work
        byte[] submitData = new byte[80];
        work(header, null, submitData);

        // return difficulty for rate measurement
        return rateEquivalentDifficulty();
    }

    /**
     * Never returns; the leading carriage return makes each run overwrite the same console line.
     */
    public void mine() {
        while (true) {
            double diffeq = workDiffeometer();

            // write event to screen
            String textDisplay = "\r" + String.format(Locale.ENGLISH,
                    "HASH/s=%.0f DIFFEQ~%.4f BATCH=%d  ", rateHashPerSecond(), diffeq, batchSize);
            System.out.print(textDisplay);
        }
    }
}
