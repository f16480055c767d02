/*
 * Searches for chains of probable primes around origin = headerHash × multiplier: origin-1,
 * origin+1, then 2·origin-1, 2·origin+1, and so on, doubling the origin each time. work hashes a
 * header, and sieve strikes out multipliers that give a small prime factor, using primes from
 * PrimeTable. It then Fermat-tests the survivors through biTwinChainDifficulty and returns the
 * best multiplier. Timing and counters shared by sieve and the rate methods set both the sieve
 * depth and the batch size of later calls. mine repeats getwork, work and submit against a server.
 */
package net.syvotro.cryptomark.syvotro;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import okio.ByteString;

public class MinimalistMiner {
    /**
     * Fixed-point unit of chain difficulty: the bits above the low 24 count whole primes in the
     * chain, and the low 24 bits hold the fraction left by the first failed Fermat test.
     */
    static private int difficultyUnity = 0x01000000;

    static private int sieveBatchMinimumSize = 1024;
    static private int sieveMinimumChainLength = 2;

    private double sieveBatchTargetTime;

    private int sieveChainLength;
    private int sieveBatchSize;
    private PrimeTable primes;
    /**
     * Prime index at which the last sieve stopped weaving; the rate methods use it to choose the
     * sieve depth and its odds entry.
     */
    private int weaveToPrimeIndex; // sieve is generic for chain lengths, weave to index is chain specific !!
    /**
     * Group index that the next sieve aims to stop at; each call moves it by at most one group.
     */
    private int weaveToGroupIndex;
    /**
     * Entry i holds, for each chain position, the cumulative odds factor for sieving with the
     * first i+1 primes; entry 0, for prime 2, is set to 4/3 rather than computed.
     */
    private ArrayList<double[]> sieveOdds;

    /**
     * counters[k] counts the tested multipliers whose chain reached k whole primes.
     */
    private long[] counters;
    private long counterFermat;
    private long counterChainTest;
    private long counterSieved;

    private double cpuTimeSieve;
    private double cpuTimeFermat;

    /**
     * Per chain length, how often rateEquivalentDifficulty has reported that length above the
     * current sieve length.
     */
    private int[] breakthroughTries;

    MessageDigest hasher;
    Random randomizer;

    public MinimalistMiner(double roundTargetSeconds) {
        sieveBatchTargetTime = roundTargetSeconds;

        sieveChainLength = sieveMinimumChainLength;
        sieveBatchSize = sieveBatchMinimumSize;
        // Primes below 16777216, sifted lazily as sieve asks for later indexes or groups.
        primes = new PrimeTable(16777216);
        weaveToPrimeIndex = 0;
        weaveToGroupIndex = 0;
        sieveOdds = new ArrayList<>();
        // Chain positions are capped at 17, so the odds rows, counters and breakthroughTries all
        // have 17 slots.
        double[] odds2 = new double[17];    // chainlength 17 max
        Arrays.fill(odds2, 1d / 0.75d);
        sieveOdds.add(odds2);
        counters = new long[17];    // chainlength 17 max
        Arrays.fill(counters, 0);
        counterFermat = 0;
        counterChainTest = 0;
        counterSieved = 0;

        // Times start at one nanosecond so the rate divisions are finite before any run.
        cpuTimeSieve = 0.000000001;
        cpuTimeFermat = 0.000000001;

        breakthroughTries = new int[17];
        Arrays.fill(breakthroughTries, 0);

        try {
            hasher = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        randomizer = new Random();
    }

    /**
     * Base-2 Fermat test. It returns difficultyUnity when 2^(n-1) ≡ 1 mod n, and otherwise the
     * fraction (n-r)/n of a unit, where r is that power. For n=9, 2^8=256 gives r=4, so the result
     * is 5/9 of a unit.
     */
    private static int fermatProbablePrimalityTest(BigInteger n) {
        BigInteger a = BigInteger.valueOf(2);
        BigInteger e = n.subtract(BigInteger.ONE);
        BigInteger r = a.modPow(e, n);
        return r.equals(BigInteger.ONE)? MinimalistMiner.difficultyUnity : n.subtract(r).multiply(BigInteger.valueOf(difficultyUnity)).divide(n).intValue();
    }

    /**
     * Adds one unit for each passing test and stops at the first failure, adding that test's
     * fraction; two passes and then a failure worth 0.3 give 2.3 units. Only a failed test ends
     * the loop.
     */
    protected int biTwinChainDifficulty(BigInteger origin) {
        int delta = -1;
        int difficulty = 0;

        while (true) {
            BigInteger p;
            if (delta > 0) {
                p = origin.add(BigInteger.ONE);
            } else {
                p = origin.subtract(BigInteger.ONE);
            }

            // Fermat test
            int difficultyMeasure = fermatProbablePrimalityTest(p);
            counterFermat += 1;
            difficulty += difficultyMeasure;
            if (difficultyMeasure < difficultyUnity) {
                return difficulty;
            }

            // The origin doubles only after its +1 member has passed, so each level tests its -1
            // member first.
            if (delta > 0) {
                origin = origin.add(origin);
            }
            delta *= -1;
        }
    }

    /**
     * Builds the next cumulative odds entry for prime. oModP walks the residues 1, -1, -1/2, 1/2,
     * 1/4 and so on mod prime, and dividedSet holds those seen for positions 0..m. odds[m] is
     * 1/(1-q), where q scales the chance that prime does not divide the origin by the set size
     * over prime-1. The result is multiplied into the previous entry.
     */
    private void generateNextSieveOdds(int prime) {
        double[] odds = new double[17];
        HashSet<Integer> dividedSet = new HashSet<>();

        BigInteger p = BigInteger.valueOf(prime);
        int twoInverseModP = BigInteger.valueOf(2).modInverse(p).remainder(p).intValue();
        long oModP = 1;
        for (int m = 0; m < 17; m++) { // 17 is sieve max chain length
            dividedSet.add((int) oModP);
            double originDivisibleProbability = 1d - (1d - 1d / prime) * (1d - 1d / prime);
            double positionDivisibleProbability = (1d - originDivisibleProbability) * dividedSet.size() / (prime - 1);
            odds[m] = 1d / (1d - positionDivisibleProbability);

            // Reducing into 0..prime-1 on every step keeps the long product below prime squared.
            oModP *= (m % 2 == 0) ? -1 : twoInverseModP;
            oModP %= prime;
            oModP += (oModP < 0) ? prime : 0;
        }

        double[] lastOdds = sieveOdds.get(sieveOdds.size()-1);
        for (int m = 0; m < 17; m++) { // 17 is sieve max chain length
            odds[m] *= lastOdds[m];
        }
        sieveOdds.add(odds);
    }

    /**
     * Marks each multiplier in [2, sieveBatchSize+2) that is congruent to mModP mod prime, storing
     * multiplier m at bit m-2, and returns how many bits were newly set. With prime 5 and mModP 1,
     * it marks 6, 11, 16 and so on at bits 4, 9, 14. A residue below 2 starts one prime higher, so
     * multipliers 0 and 1 are never addressed.
     */
    private int siftOut(int prime, int mModP, BitSet siftedOut) {
        int multiplierStart = 2;
        int siftedOutCount = 0;

        int i = mModP % prime;
        i += (i < 0)? prime: 0;
        for (int m = (i < multiplierStart)? i + prime: i; m < sieveBatchSize + multiplierStart; m += prime) {
            int offset = m - multiplierStart;
            if (! siftedOut.get(offset)) {
                siftedOut.set(offset);
                siftedOutCount++;
            }
        }

        return siftedOutCount;
    }

    /**
     * Sifts out the multipliers for which one of the first sieveChainLength chain members of
     * headerHash·m is divisible by prime, and returns how many were newly removed.
     */
    private int weave(BigInteger headerHash, int prime, BitSet siftedOut) {
        int siftedOutCount = 0;

        BigInteger p = BigInteger.valueOf(prime);
        BigInteger headerHashModP = headerHash.remainder(p);
        // If prime divides the hash, it divides every origin; each member is then ≡ ±1 mod prime
        // and never divisible, so nothing is removed.
        if (headerHashModP.equals(BigInteger.ZERO)) {
            siftedOutCount = 0;
        } else if (prime == 2) {
            siftedOutCount = siftOut(2, 1, siftedOut);
        } else {
            BigInteger twoInverseModP = BigInteger.valueOf(2).modInverse(p);
            // Multiplier h⁻¹ mod p makes origin ≡ 1, so origin-1 is divisible. Negating targets
            // origin+1, and halving after each odd position moves to the next doubled level,
            // covering 2·origin-1 and then 2·origin+1.
            BigInteger mModP = headerHashModP.modInverse(p);
            for (int m = 0; m < sieveChainLength; m++) {
                // mModP is not reduced between steps, so its remainder can be negative; siftOut
                // normalizes it.
                siftedOutCount += siftOut(prime, mModP.remainder(p).intValue(), siftedOut);

                mModP = mModP.negate();
                mModP = (m % 2 == 1)? mModP.multiply(twoInverseModP): mModP;
            }
        }
        return siftedOutCount;
    }

    /**
     * Weaves prime groups in order until sieving seems to cost more than testing. It then
     * Fermat-tests every surviving multiplier and returns the one with the highest chain
     * difficulty, or 0 if none scored above zero.
     */
    private int sieve(BigInteger headerHash, int targetChainLength) {
        sieveChainLength = Math.max(targetChainLength, sieveMinimumChainLength);
        int multiplierStart = 2;

        BitSet siftedOut = new BitSet(sieveBatchSize);
        int groupIndex = 0;
        int primeIndex = 0;
        while (true) {
            long startTimestampGroup = System.nanoTime();
            int siftedOutCount = 0;

            int prime = primes.primeAt(primeIndex);

            // A group is the set of primes PrimeTable added in one sift step; primeIndex carries
            // on across groups, so no prime is woven twice.
            do {
                siftedOutCount += weave(headerHash, prime, siftedOut);
                prime = primes.primeAt(++primeIndex);
            } while (prime <= primes.lastPrimeOfGroup(groupIndex));
            double cpuTimeWeaved = (System.nanoTime() - startTimestampGroup) / 1000000000d;
            cpuTimeSieve += cpuTimeWeaved;

            int nextGroupPrime = primes.lastPrimeOfGroup(groupIndex + 2);   // primes spread out rapidly, skip 1 group for next prime

            // Groups before weaveToGroupIndex are always woven, without the cost check.
            if (groupIndex >= this.weaveToGroupIndex) {
                double sievedPerSecond = siftedOutCount / cpuTimeWeaved;
                double fermatPerSecond = this.counterFermat / cpuTimeFermat;

                // Stops when this group removed fewer multipliers per second than Fermat tests run
                // per second, or while fewer than 1000 Fermat tests have been counted in total.
                if (sievedPerSecond < fermatPerSecond || this.counterFermat < 1000L) {
                    this.weaveToPrimeIndex = primeIndex;
                    // groupIndex is at least the target here. The target rises one when the stop
                    // came two or more groups past it, stays when the stop came one past, and
                    // drops one when the stop landed exactly on a nonzero target.
                    this.weaveToGroupIndex += (groupIndex > this.weaveToGroupIndex + 1) ? 1 : ((groupIndex <= this.weaveToGroupIndex && this.weaveToGroupIndex > 0) ? - 1: 0);

                    counterSieved += sieveBatchSize;
                    long startTimestampFermat = System.nanoTime();
                    int multiplierBest = 0;
                    int chainDifficultyBest = 0;
                    // Multipliers start at 2, matching the bit offset m-2 that siftOut uses.
                    for (int m = multiplierStart; m < sieveBatchSize + multiplierStart; m++) {
                        if (siftedOut.get(m - multiplierStart) == false) {
                            BigInteger origin = headerHash.multiply(BigInteger.valueOf(m));
                            int chainDifficulty = biTwinChainDifficulty(origin);
                            counterChainTest += 1;
                            // Indexed by whole primes, so a difficulty of 2.3 units counts in
                            // counters[2].
                            counters[chainDifficulty / difficultyUnity] += 1;

                            // update best
                            if (chainDifficulty > chainDifficultyBest) {
                                multiplierBest = m;
                                chainDifficultyBest = chainDifficulty;
                            }
                        }
                    }
                    cpuTimeFermat += (System.nanoTime() - startTimestampFermat) / 1000000000d;

                    // get sieved per second average
                    sievedPerSecond = counterSieved / (cpuTimeSieve + cpuTimeFermat);
                    // adjust sieveBatchSize for next run from logged rate
                    int proposedBatchSize = (int) Math.round(sieveBatchTargetTime * sievedPerSecond);
                    // At most doubles or halves per call, and never goes below 1024.
                    if (proposedBatchSize > sieveBatchSize * 2) {
                        sieveBatchSize *= 2;
                    } else if (proposedBatchSize < sieveBatchSize / 2) {
                        sieveBatchSize /= 2;
                    } else {
                        sieveBatchSize = proposedBatchSize;
                    }
                    if (sieveBatchSize < sieveBatchMinimumSize) {
                        sieveBatchSize = sieveBatchMinimumSize;
                    }

                    return multiplierBest;
                }
            }
            groupIndex++;
        }
    }

    /**
     * Estimates chains of chainLength per day. It takes multipliers per second divided by the
     * sieve odds factor and scales that to a day, then divides chainLength times by primeOdds, the
     * odds against one sieved member being prime.
     */
    private double rateChainPerDay(int chainLength) {
        // get primorial, make sieve only odds will be sieved, each composite divisible by 2 is composite
        double eToTheGamma = 1.78107242;
        // By Mertens' theorem, e^γ·ln p is about the inverse share of numbers with no prime factor
        // up to p; dividing ln(2^256·sieveBatchSize) by it gives the odds against a sieved
        // candidate being prime.
        double eulerProduct = eToTheGamma * Math.log(primes.primeAt(weaveToPrimeIndex));
        double primeOdds = 256d * Math.log(2) + Math.log(sieveBatchSize);
        primeOdds = primeOdds / eulerProduct;

        // update odds if primorial increases
        while (weaveToPrimeIndex >= sieveOdds.size()) {
            generateNextSieveOdds(primes.primeAt(sieveOdds.size()));
        }

        double cpuTime = cpuTimeSieve + cpuTimeFermat;

        // sieve division factor
        double totalOdds = sieveOdds.get(weaveToPrimeIndex)[sieveChainLength - 1];
        double chainPerDay = counterSieved / totalOdds / cpuTime * 60d * 60d * 24d;
        for (int i = 0; i < chainLength; i++) {
            chainPerDay /= primeOdds;
        }

        return chainPerDay;
    }

    /**
     * Chains of length 2 per minute, from the per-day estimate.
     */
    private double rateTwinPerMinute() {
        return rateChainPerDay(2) / 24 / 60;
    }

    /**
     * Returns, as fixed point, the longest chain length still expected at least once a minute
     * (1440 per day), plus a fraction from the leftover rate. work uses its whole part as the
     * sieve target, and each call can grow sieveOdds and breakthroughTries.
     */
    private int rateEquivalentDifficulty() {
        // get primorial, make sieve only odds will be sieved, each composite divisible by 2 is composite
        double eToTheGamma = 1.78107242;
        double eulerProduct = eToTheGamma * Math.log(primes.primeAt(weaveToPrimeIndex));
        double primeOdds = 256d * Math.log(2) + Math.log(sieveBatchSize);
        primeOdds = primeOdds / eulerProduct;

        // update odds if primorial increases
        while (weaveToPrimeIndex >= sieveOdds.size()) {
            generateNextSieveOdds(primes.primeAt(sieveOdds.size()));
        }

        double cpuTime = cpuTimeSieve + cpuTimeFermat;

        // sieve division factor
        double totalOdds = sieveOdds.get(weaveToPrimeIndex)[sieveChainLength - 1];
        double chainPerDay = counterSieved / totalOdds / cpuTime * 60d * 60d * 24d;
        int difficulty = 0;
        // Each division by primeOdds adds one chain member; the loop stops before the rate would
        // fall below 1440 per day.
        for (int i = 0; chainPerDay / primeOdds >= 1440d; i++) {
            difficulty += difficultyUnity;
            chainPerDay /= primeOdds;
        }

        // break through cushion when low sieve filter density
        if (difficulty >= (sieveChainLength + 1) * difficultyUnity) {
            breakthroughTries[sieveChainLength + 1] += 1;
            if (breakthroughTries[sieveChainLength + 1] < 10) {
                return difficulty;
            }
            difficulty -= difficultyUnity;
            chainPerDay *= primeOdds;
        }

        // cash out
        difficulty += Math.round((1d - 1440d / chainPerDay) * difficultyUnity);

        return difficulty;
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

    private BigInteger getHeaderHash(byte[] headerBytes) {
        return new BigInteger(1, fromLittleEndianToBigEndian(hasher.digest(hasher.digest(headerBytes))));
    }

    /**
     * Hashes the 80-byte header, sieves for a multiplier, then writes the header followed by the
     * little-endian multiplier from byte 80 into submitData. targetData is read as a little-endian
     * fixed-point difficulty, and only its whole part is used.
     */
    private void work(byte[] workData, byte[] targetData, byte[] submitData) {
        // generate target from work data
        BigInteger headerHash = getHeaderHash(workData);
        int multiplier = sieve(headerHash, ((targetData == null)? rateEquivalentDifficulty(): new BigInteger(1, fromLittleEndianToBigEndian(targetData)).intValue()) / difficultyUnity);

        byte[] multiplierData = fromBigEndianToLittleEndian(BigInteger.valueOf(multiplier).toByteArray());
        System.arraycopy(workData, 0, submitData, 0, workData.length);
        System.arraycopy(multiplierData, 0, submitData, 80, multiplierData.length);
    }

    /**
     * Runs one benchmark round on random header bytes with the adaptive target, and returns the
     * equivalent difficulty in units, such as 3.5 for three primes and a half.
     */
    public double workDiffeometer() {
        // generate random headerBytes
        byte[] header = new byte[80];
        randomizer.nextBytes(header);

        // make proof of work
        byte[] submitData = new byte[80 + 32];  // combined headerBytes and multiplier
        work(header, null, submitData);

        // return difficulty for rate measurement
        return rateEquivalentDifficulty() / (double) difficultyUnity;
    }

    public double workTwinPerMinute() {
        // generate random headerBytes
        byte[] header = new byte[80];
        randomizer.nextBytes(header);

        // set difficulty-like rate target
        int target = difficultyUnity * 2;
        byte[] targetData = fromBigEndianToLittleEndian(BigInteger.valueOf(target).toByteArray());

        // make proof of work
        byte[] submitData = new byte[80 + 32];  // combined headerBytes and multiplier
        work(header, targetData, submitData);

        // return twin rate for rate measurement
        return rateTwinPerMinute();
    }

    /**
     * Loops until a getwork or submit call fails. Each pass prints counters and rates, fetches a
     * header, searches it, recomputes the chain for the chosen multiplier, and submits chains of
     * five or more primes. Target 0 uses the adaptive target and the difficulty display, 2 shows
     * twins per minute, and any other value shows chains per day.
     */
    public void mine(int targetChainLength) {
        while (true) {
            double cpuTime = cpuTimeSieve + cpuTimeFermat;

            // write event to screen
            String textDisplay = "\r" + String.format(Locale.ENGLISH,
                    "TWN05=%d TWN04=%d TWN03=%d TWN02=%d FERMAT/s=%.0f@%.0f%% WEAVE@%d ",
                    counters[5], counters[4], counters[3], counters[2],
                    counterFermat / cpuTimeFermat,
                    100d * cpuTimeFermat / cpuTime,
                    primes.primeAt(weaveToPrimeIndex));
            switch (targetChainLength) {
                case 0:
                    textDisplay += String.format(Locale.ENGLISH, "DIFFEQ~%.2f  ", rateEquivalentDifficulty() / (double) difficultyUnity);
                    break;
                case 2:
                    textDisplay += String.format(Locale.ENGLISH, "TWIN/m~%.0f  ", rateTwinPerMinute());
                    break;
                default:
                    textDisplay += String.format(Locale.ENGLISH, "CPD~%.2f  ", rateChainPerDay(targetChainLength));
            }

            System.out.print(textDisplay);

            // check getwork
            JsonObject getworkResult;
            String headerHex;
            try {
                getworkResult = RestClient.getwork();
                // The data value is read here only so that a missing field, which Gson returns as
                // null, raises NullPointerException inside the try, before any work.
                getworkResult.get("data").getAsString();
                headerHex = getworkResult.get("header").getAsString();
            } catch (IOException e) {
                System.out.println("\ngetwork: server unreachable");
                return;
            } catch (NullPointerException e) {
                System.out.println("\ngetwork: server response error");
                return;
            }

            byte[] headerBytes = ByteString.decodeHex(headerHex).toByteArray();
            byte[] submitData = new byte[80 + 32];  // combined headerBytes and multiplier
            work(headerBytes,
                    (targetChainLength == 0)? null:
                            fromBigEndianToLittleEndian(BigInteger.valueOf(difficultyUnity * targetChainLength).toByteArray()), // converted to little endian
                    submitData);

            // check resulting hash
            BigInteger headerHash = getHeaderHash(Arrays.copyOfRange(submitData, 0, 80));
            // Bytes are reversed back from little-endian; a multiplier of 0 gives signum 0, so the
            // chain check is skipped.
            BigInteger multiplier = new BigInteger(1, fromLittleEndianToBigEndian(Arrays.copyOfRange(submitData, 80, 80 + 32)));

            int chainDifficulty = 0;
            // prevent searching for a target from non chain midpoint
            if (multiplier.signum() == 1) {
                BigInteger origin = headerHash.multiply(multiplier);
                chainDifficulty = biTwinChainDifficulty(origin);
            }
            // The recomputation above also adds to counterFermat, so the displayed Fermat rate
            // includes those tests.
            if (chainDifficulty >= 5 * difficultyUnity) {
                // Prints the whole part and the fraction in hex; 5.5 units shows as TWN05.800000.
                System.out.println("\nfound chain: TWN" + String.format(Locale.ENGLISH, "%02x.%06x", chainDifficulty / difficultyUnity, chainDifficulty % difficultyUnity));
                try {
                    // Sends back the original data string together with the multiplier; the
                    // fetched header bytes themselves are not sent.
                    String serverMessage = RestClient.getwork(getworkResult.get("data").getAsString(), multiplier);
                    System.out.println("getwork submit: " + serverMessage);
                } catch (IOException e) {
                    System.out.println("getwork submit: server unreachable");
                    return;
                }
            }
        }
    }
}
