/*
 * Persists message records over JDBC in two tables: ebms_message holds a status row per message id
 * and direction, and ebms_message_content holds the raw body text. insert and store write rows,
 * update later changes the status of a row an earlier insert created, and findPayloadContentById
 * reads content back. Each call opens and closes its own connection from the DataSource, so the
 * writes made for one exchange are not grouped in a transaction. createSchema builds the tables
 * the other methods use.
 */
package org.vellevel.ebms.messaging.internal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.Message;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the messages the connector sends and receives, with their status, in a JDBC database.
 * The message is found by the headers VellevelMessageID and VellevelMessageDirection (default
 * inbox).
 */
public class MessageStore {

    private static final String SCHEMA_RESOURCE = "/message-store.sql";

    private final DataSource dataSource;

    public MessageStore(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Applies the shipped schema; its tables are created only when absent.
     */
    public void createSchema() throws IOException, SQLException {
        // The script is cut at every semicolon and each piece runs as its own statement, so no
        // statement may contain a semicolon of its own; blank pieces, such as the one after the
        // final semicolon, are skipped.
        String schema;
        try (InputStream in = MessageStore.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            schema = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    public void store(Exchange exchange) throws SQLException {
        Message in = exchange.getIn();
        // The row is keyed by the same id and direction as the ebms_message row, so an inbox copy
        // and an outbox copy of one id can both be kept.
        execute("INSERT INTO ebms_message_content (message_id, direction, content) VALUES (?, ?, ?)",
                messageId(in), direction(in), in.getBody(String.class));
    }

    public void insert(Exchange exchange) throws SQLException {
        Message in = exchange.getIn();
        execute("INSERT INTO ebms_message (message_id, direction, message_type, cpa_id, ref_message_id, status, status_description)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                messageId(in), direction(in), in.getHeader("VellevelMessageType", String.class),
                in.getHeader("VellevelCPAId", String.class), in.getHeader("VellevelRefMessageID", String.class),
                in.getHeader("VellevelMessageStatus", String.class), in.getHeader("VellevelMessageStatusDesc", String.class));
    }

    public void update(Exchange exchange) throws SQLException {
        Message in = exchange.getIn();
        // Only status and description change; if no row has this id and direction, zero rows are
        // updated and no error is raised.
        execute("UPDATE ebms_message SET status = ?, status_description = ? WHERE message_id = ? AND direction = ?",
                in.getHeader("VellevelMessageStatus", String.class), in.getHeader("VellevelMessageStatusDesc", String.class),
                messageId(in), direction(in));
    }

    /**
     * Matches on id alone, so when content was stored for both directions, the row returned is
     * whichever the database yields first; with no row the result is null.
     */
    public String findPayloadContentById(@Header("VellevelMessageID") String messageId) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT content FROM ebms_message_content WHERE message_id = ?")) {
            statement.setString(1, messageId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    /**
     * Values bind to placeholders by position starting at index 1, so their order must follow the
     * placeholders in the SQL text.
     */
    private void execute(String sql, String... values) throws SQLException {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private String messageId(Message in) {
        return in.getHeader("VellevelMessageID", String.class);
    }

    private String direction(Message in) {
        // A missing direction header counts as inbox.
        return in.getHeader("VellevelMessageDirection", "inbox", String.class);
    }
}
