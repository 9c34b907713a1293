/*
 * Tests EbmsUtils helpers: gzip compression yields a standard gzip stream, other compression types
 * fail with an IOException that names the type, and missing part properties give an empty list.
 */
package org.vellevel.ebms.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class EbmsUtilsTest {

    @Test
    void gzipCompressionRoundTrips() throws Exception {
        byte[] content = "<order>42</order>".getBytes(StandardCharsets.UTF_8);
        byte[] compressed = EbmsUtils.compress("application/gzip", content);

        // Decompressing with the JDK's own GZIPInputStream shows the output is standard gzip, not
        // only readable by EbmsUtils.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    void unknownCompressionTypeIsRefused() {
        IOException e = assertThrows(IOException.class, () -> EbmsUtils.compress("application/zip", new byte[1]));
        assertTrue(e.getMessage().contains("application/zip"), e.getMessage());
    }

    @Test
    void missingPartPropertiesGiveEmptyList() throws Exception {
        assertEquals(List.of(), EbmsUtils.extractPartProperties(null));
        // A blank string counts as missing, like null.
        assertEquals(List.of(), EbmsUtils.extractPartProperties("  "));
    }
}
