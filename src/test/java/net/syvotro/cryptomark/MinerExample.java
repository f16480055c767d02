package net.syvotro.cryptomark;

import java.net.URI;

import net.syvotro.cryptomark.bitcoin.BitcoinMiner;
import net.syvotro.cryptomark.syvotro.MinimalistMiner;
import net.syvotro.cryptomark.syvotro.RestClient;

/**
 * Example: runs a console miner. The argument is a target chain length for MinimalistMiner.mine
 * (0 shows DIFFEQ, 2 TWIN/m, others CPD), which works against the servers at -Dserver (a base URL
 * such as http://127.0.0.1:8080), or btc for BitcoinMiner.mine.
 */
public class MinerExample {
    public static void main(String[] args) {
        if (args[0].equals("btc")) {
            new BitcoinMiner(1.0).mine();
            return;
        }
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        RestClient.getworkApiUrl = server + URI.create(RestClient.getworkApiUrl).getPath();
        new MinimalistMiner(1.0).mine(Integer.parseInt(args[0]));
    }
}
