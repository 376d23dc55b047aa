package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {

    @Test
    void enablesWithLuckPermsAndPrintsItsBanner() throws Exception {
        prepare("enable");
        start();
        List<String> out = server.takeOutput();
        assertTrue(out.stream().anyMatch(l -> l.contains("Plugin enabled successfully")), String.join("\n", out));
    }
}
