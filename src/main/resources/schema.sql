-- The program's schema, applied at every start (statements are idempotent).

CREATE TABLE IF NOT EXISTS usertable (
    objectid BIGINT PRIMARY KEY,
    userid VARCHAR(255) NOT NULL UNIQUE,
    firstname VARCHAR(255),
    lastname VARCHAR(255),
    email VARCHAR(255),
    password VARCHAR(255),
    active BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS pm_systemparameters (
    id BIGSERIAL PRIMARY KEY,
    parameter_key VARCHAR(255) NOT NULL UNIQUE,
    parameter_value TEXT
);

INSERT INTO usertable (objectid, userid, firstname, lastname, password, active)
VALUES (1, 'admin', 'Administrator', '', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', TRUE)
ON CONFLICT DO NOTHING;
