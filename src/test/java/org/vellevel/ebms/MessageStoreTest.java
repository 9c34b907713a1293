/*
 * Starts a connector whose settings point at a fresh in-memory H2 database and give its password
 * only in ciphered form. The test then checks that the connector opened the database with the
 * deciphered password and created its schema.
 */
package org.vellevel.ebms;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.vellevel.ebms.messaging.internal.EncryptDecrypt;

class MessageStoreTest {

    @Test
    void poolOpensTheDatabaseWithThePasswordGivenCipheredInTheSettings() throws Exception {
        // A random name gives each run its own database. DB_CLOSE_DELAY=-1 keeps in-memory data
        // alive after connections close, so the test's own connection sees what the connector
        // created.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        Properties settings = new Properties();
        settings.setProperty("ebms.db.url", url);
        settings.setProperty("ebms.db.password", EncryptDecrypt.cipherPassword("s3cret"));

        try (ConnectorFixture connector = new ConnectorFixture(settings);
             Connection connection = DriverManager.getConnection(url, "sa", "s3cret")) {
            // EBMS_MESSAGE existing shows the pool reached the database. The plain "s3cret"
            // opening it while the ciphered text fails shows the connector deciphered the setting
            // before using it.
            assertTrue(connection.getMetaData().getTables(null, null, "EBMS_MESSAGE", null).next());
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", settings.getProperty("ebms.db.password")));
        }
    }
}
