CREATE TABLE IF NOT EXISTS ebms_message_content (
    message_id VARCHAR(512),
    direction VARCHAR(16) NOT NULL,
    content CLOB
);
CREATE TABLE IF NOT EXISTS ebms_message (
    message_id VARCHAR(512),
    direction VARCHAR(16) NOT NULL,
    message_type VARCHAR(64),
    cpa_id VARCHAR(512),
    ref_message_id VARCHAR(512),
    status VARCHAR(16),
    status_description CLOB
);
