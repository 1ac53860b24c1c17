package codes.castled.gpexpansion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimMarketTest {

    @TempDir
    File dir;

    /** Alice's sign at x y z carries the market's sign data and is listed, as a sign listener would. */
    static void listSign(TestServer server, int x, int y, int z, Map<String, String> data) {
        server.run("place Alice " + x + " " + y + " " + z + " OAK_SIGN");
        Block block = Bukkit.getWorld("world").getBlockAt(x, y, z);
        Sign sign = (Sign) block.getState();
        PersistentDataContainer pdc = sign.getPersistentDataContainer();
        data.forEach((k, v) -> pdc.set(new NamespacedKey(server.plugin, k), PersistentDataType.STRING, v));
        sign.update();
        server.plugin.getMarketManager().syncSignBlock(block);
    }

    @Test
    void marketListsASignListing() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob", "claim Alice world 0 0 20 20", "tp Alice world 5 64 5");
            listSign(server, 5, 64, 5, Map.of("sign.kind", "SELL", "sign.claimId", "1", "sign.ecoKind", "MONEY",
                    "sign.ecoAmt", "1500"));
            String out = server.run("cmd Bob /claim market", "inv Bob");
            assertTrue(out.contains("Bob sees \"Claim Market\""), out);
            assertTrue(out.contains("slot 10: GOLD_BLOCK \"Claim #1\" lore: Type: [For Sale] | Claim ID: #1"
                    + " | Seller: Alice | Price: $1,500"), out);
        }
    }
}
