package net.syvotro.cryptomark.syvotro;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Incremental sieve of Eratosthenes grown on demand. Group g ends at the last prime below the
 * square of prime g, so groups end at 3, 7, 23, 47 and so on.
 */
public class PrimeTable {
    private ArrayList<Integer> primes = new ArrayList<>();

    private int upperBound;
    private int siftIndex;
    private BitSet siftedOut;

    private ArrayList<Integer> groupIndexes;

    protected PrimeTable(int primeUpperBound) {
        primes.add(2);

        upperBound = primeUpperBound;
        siftIndex = 0;
        siftedOut = new BitSet(upperBound);

        groupIndexes = new ArrayList<>();
    }

    private void sift() {
        // Every unmarked number below siftPrime squared has no smaller prime factor, so it is
        // prime. Only numbers below upperBound are marked, so none at or above it is added.
        int siftPrime = primes.get(siftIndex);

        // add primes until new prime square bound is reached
        int lastPrime = primes.get(primes.size() - 1);
        int n = lastPrime + 1;
        while (n < siftPrime * siftPrime && n < upperBound) {
            if (! siftedOut.get(n)) {
                primes.add(n);
            }
            n++;
        }

        // mark current prime squared and all subsequent composites of the prime as sifted out
        n = siftPrime * siftPrime;
        // Starts at the square because smaller multiples have a smaller factor and are already
        // marked.
        while (n < upperBound) {
            if (! siftedOut.get(n)) {
                siftedOut.set(n);
            }
            n += siftPrime;
        }

        // Records the index of this group's last prime.
        this.groupIndexes.add(this.primes.size() - 1);

        // step
        siftIndex++;
    }

    protected int primeAt(int indexOfPrime) {
        while (indexOfPrime >= primes.size()) {
            sift();
        }
        return primes.get(indexOfPrime);
    }

    protected int lastPrimeOfGroup(int indexOfGroup) {
        while (indexOfGroup >= groupIndexes.size()) {
            sift();
        }
        return primes.get(groupIndexes.get(indexOfGroup));
    }
}
