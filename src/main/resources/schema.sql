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
    parameter_value TEXT,
    parameter_type VARCHAR(20) NOT NULL DEFAULT 'STRING',
    category_key VARCHAR(255),
    removable BOOLEAN NOT NULL DEFAULT TRUE,
    hidden BOOLEAN NOT NULL DEFAULT FALSE
);

INSERT INTO usertable (objectid, userid, firstname, lastname, password, active)
VALUES (1, 'admin', 'Administrator', '', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', TRUE)
ON CONFLICT DO NOTHING;

-- Customer extension dictionaries and order lines (util.extension.P0076 model)
CREATE TABLE IF NOT EXISTS pm_st_klient (
    nazwa VARCHAR(1024),
    nip VARCHAR(255),
    nrsap VARCHAR(255),
    miasto VARCHAR(255),
    kodpocztowy VARCHAR(255),
    ulica VARCHAR(1024),
    kraj VARCHAR(255),
    grupa VARCHAR(255),
    terminplatnosci VARCHAR(255),
    spolka VARCHAR(255),
    typ VARCHAR(255),
    osobaodpowiedzialna VARCHAR(255),
    PRIMARY KEY (nrsap, spolka, typ)
);

CREATE TABLE IF NOT EXISTS pm_st_rachunek (
    iban VARCHAR(255),
    account_number VARCHAR(255),
    suppliernumber VARCHAR(255),
    corporategroupid VARCHAR(255),
    banknumber VARCHAR(255),
    location VARCHAR(255),
    typkonta VARCHAR(255),
    PRIMARY KEY (iban, account_number, suppliernumber, corporategroupid)
);

CREATE TABLE IF NOT EXISTS pm_st_mpk (
    mpk VARCHAR(255) PRIMARY KEY,
    mpk_opis VARCHAR(255),
    wlasciciel VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_podatek (
    kod VARCHAR(255),
    opis VARCHAR(255),
    stawka VARCHAR(255),
    PRIMARY KEY (kod, opis, stawka)
);

CREATE TABLE IF NOT EXISTS pm_st_waluty (
    currency VARCHAR(255) PRIMARY KEY,
    opis VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_formy_platnosci (
    kod VARCHAR(255) PRIMARY KEY,
    opis VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_warunki_platnosci (
    kod VARCHAR(255) PRIMARY KEY,
    opis VARCHAR(70),
    termkod VARCHAR(255),
    iloscdni VARCHAR(255),
    typwarunku VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_zamowienie_pozycje (
    numer VARCHAR(255),
    pozycja VARCHAR(255),
    dostawa VARCHAR(255),
    numer_materialu_dostawcy VARCHAR(255),
    numer_materialu VARCHAR(255),
    nazwa_materialu VARCHAR(255),
    ilosc NUMERIC(19,2),
    ilosc_pz NUMERIC(19,2),
    jednostka VARCHAR(255),
    cena_netto NUMERIC(19,2),
    wartosc_netto NUMERIC(19,2),
    kod_podatku_vat VARCHAR(255),
    nr_dok_materialowy VARCHAR(255),
    rok_dok_materialowy VARCHAR(255),
    pozycja_dok_materialowy VARCHAR(255),
    data_pz TIMESTAMP,
    PRIMARY KEY (numer, pozycja, dostawa)
);

CREATE TABLE IF NOT EXISTS pm_st_zamowienie_pozycje_podlaczone (
    processid VARCHAR(255),
    id VARCHAR(255),
    dostawa VARCHAR(255),
    numerzamowienia VARCHAR(255),
    pozycjazamowienia VARCHAR(255),
    dateupdate TIMESTAMP,
    numer_materialu_dostawcy VARCHAR(255),
    numer_materialu VARCHAR(255),
    iloscpodlaczona NUMERIC(19,2),
    jednostka VARCHAR(255),
    cena_netto NUMERIC(19,2),
    wartosc_netto NUMERIC(19,2),
    kod_podatku_vat VARCHAR(255),
    nr_dok_materialowy VARCHAR(255),
    rok_dok_materialowy VARCHAR(255),
    pozycja_dok_materialowy VARCHAR(255),
    PRIMARY KEY (processid, id, dostawa)
);

-- Archive: storage devices and directories, document classes with their indexes and actions,
-- documents with index values and file versions, attachments to processes, rights, templates, links.
CREATE TABLE IF NOT EXISTS pm_devices (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    path VARCHAR(1000) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_directories (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    device_id BIGINT NOT NULL REFERENCES pm_devices(id)
);

CREATE TABLE IF NOT EXISTS pm_docclasses (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    description TEXT,
    directory_id BIGINT REFERENCES pm_directories(id),
    order_id BIGINT,
    max_file_size BIGINT,
    expiration VARCHAR(255),
    expiration_type VARCHAR(50),
    encoding BOOLEAN NOT NULL DEFAULT FALSE,
    compressing BOOLEAN NOT NULL DEFAULT FALSE,
    cipher_algorithm VARCHAR(50),
    key_length BIGINT,
    indexing BOOLEAN NOT NULL DEFAULT FALSE,
    logical_connection VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS pm_docclass_indexes (
    id BIGSERIAL PRIMARY KEY,
    docclass_id BIGINT NOT NULL REFERENCES pm_docclasses(id),
    name VARCHAR(255) NOT NULL,
    description TEXT,
    type VARCHAR(50) NOT NULL,
    index_values TEXT
);

CREATE TABLE IF NOT EXISTS pm_index_patterns (
    index_id BIGINT NOT NULL REFERENCES pm_docclass_indexes(id) ON DELETE CASCADE,
    pattern VARCHAR(1000) NOT NULL,
    replacement VARCHAR(1000),
    is_regex BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS pm_docclass_actions (
    id BIGSERIAL PRIMARY KEY,
    docclass_id BIGINT NOT NULL REFERENCES pm_docclasses(id),
    name VARCHAR(255) NOT NULL,
    source VARCHAR(100) NOT NULL,
    type VARCHAR(100) NOT NULL,
    value VARCHAR(1000),
    value2 TEXT,
    invoke_for_new_version BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS pm_documents (
    id BIGSERIAL PRIMARY KEY,
    docclass_id BIGINT NOT NULL REFERENCES pm_docclasses(id),
    owner VARCHAR(255),
    create_date TIMESTAMP NOT NULL DEFAULT now(),
    expiration_date TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pm_document_indexes (
    id BIGSERIAL PRIMARY KEY,
    document_id BIGINT NOT NULL REFERENCES pm_documents(id) ON DELETE CASCADE,
    index_id BIGINT NOT NULL REFERENCES pm_docclass_indexes(id),
    value TEXT
);

CREATE TABLE IF NOT EXISTS pm_file_versions (
    id BIGSERIAL PRIMARY KEY,
    document_id BIGINT NOT NULL REFERENCES pm_documents(id) ON DELETE CASCADE,
    docclass_id BIGINT NOT NULL REFERENCES pm_docclasses(id),
    file_name VARCHAR(1000) NOT NULL,
    full_path VARCHAR(2000) NOT NULL,
    uploader VARCHAR(255),
    upload_date TIMESTAMP NOT NULL DEFAULT now(),
    version INT NOT NULL DEFAULT 1,
    newest BOOLEAN NOT NULL DEFAULT TRUE,
    state VARCHAR(50),
    checkout_date TIMESTAMP,
    checkout_user VARCHAR(255),
    comment TEXT
);

CREATE TABLE IF NOT EXISTS pm_activity_documents (
    id BIGSERIAL PRIMARY KEY,
    file_id BIGINT NOT NULL REFERENCES pm_file_versions(id) ON DELETE CASCADE,
    process_id VARCHAR(255) NOT NULL,
    activity_id VARCHAR(255),
    user_id VARCHAR(255),
    add_date TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS pm_rights (
    id BIGSERIAL PRIMARY KEY,
    right_name VARCHAR(500) NOT NULL,
    user_id VARCHAR(255) NOT NULL,
    is_group BOOLEAN NOT NULL DEFAULT FALSE,
    UNIQUE (right_name, user_id, is_group)
);

CREATE TABLE IF NOT EXISTS pm_docclass_protections (
    id BIGSERIAL PRIMARY KEY,
    docclass_id BIGINT NOT NULL REFERENCES pm_docclasses(id),
    user_id VARCHAR(255) NOT NULL,
    is_group BOOLEAN NOT NULL DEFAULT FALSE,
    index_id BIGINT NOT NULL REFERENCES pm_docclass_indexes(id),
    value TEXT
);

CREATE TABLE IF NOT EXISTS pm_document_templates (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    process_id VARCHAR(255),
    template_path VARCHAR(2000) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_links (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    description TEXT
);

CREATE TABLE IF NOT EXISTS pm_link_indexes (
    id BIGSERIAL PRIMARY KEY,
    link_id BIGINT NOT NULL REFERENCES pm_links(id),
    name VARCHAR(255) NOT NULL,
    type VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_link_connections (
    id BIGSERIAL PRIMARY KEY,
    link_id BIGINT NOT NULL REFERENCES pm_links(id),
    link_index_id BIGINT NOT NULL REFERENCES pm_link_indexes(id),
    index_id BIGINT NOT NULL REFERENCES pm_docclass_indexes(id)
);

INSERT INTO pm_devices (id, name, path) VALUES (1, 'archive', 'archive') ON CONFLICT DO NOTHING;
INSERT INTO pm_directories (id, name, device_id) VALUES (1, 'documents', 1) ON CONFLICT DO NOTHING;
SELECT setval('pm_devices_id_seq', GREATEST((SELECT max(id) FROM pm_devices), 1));
SELECT setval('pm_directories_id_seq', GREATEST((SELECT max(id) FROM pm_directories), 1));
INSERT INTO pm_rights (right_name, user_id, is_group) VALUES ('System', 'admin', FALSE) ON CONFLICT DO NOTHING;

-- Users' settings, groups, domains, organisational structure, roles and substitutions.
CREATE TABLE IF NOT EXISTS pm_userdata (
    userid BIGINT NOT NULL REFERENCES usertable (objectid),
    userfieldname VARCHAR(255) NOT NULL,
    userfieldvalue TEXT,
    PRIMARY KEY (userid, userfieldname)
);

CREATE TABLE IF NOT EXISTS grouptable (
    objectid BIGSERIAL PRIMARY KEY,
    groupid VARCHAR(255) NOT NULL UNIQUE,
    description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS groupuser (
    groupid BIGINT NOT NULL REFERENCES grouptable (objectid),
    userid BIGINT NOT NULL REFERENCES usertable (objectid),
    PRIMARY KEY (groupid, userid)
);

CREATE TABLE IF NOT EXISTS pm_domains (
    id BIGSERIAL PRIMARY KEY,
    domainname VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_orgunits (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    symbol VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_positions (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    symbol VARCHAR(255),
    higherposition BIGINT REFERENCES pm_positions (id),
    orgunit BIGINT REFERENCES pm_orgunits (id)
);

CREATE TABLE IF NOT EXISTS pm_roles (
    id BIGSERIAL PRIMARY KEY,
    roleid VARCHAR(255) NOT NULL UNIQUE,
    rolename VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_positionroles (
    positionid BIGINT NOT NULL REFERENCES pm_positions (id),
    roleid BIGINT NOT NULL REFERENCES pm_roles (id),
    PRIMARY KEY (positionid, roleid)
);

CREATE TABLE IF NOT EXISTS pm_userpositions (
    userid BIGINT NOT NULL REFERENCES usertable (objectid),
    positionid BIGINT NOT NULL REFERENCES pm_positions (id),
    PRIMARY KEY (userid, positionid)
);

CREATE TABLE IF NOT EXISTS pm_substitutions (
    id BIGSERIAL PRIMARY KEY,
    substituted BIGINT NOT NULL REFERENCES usertable (objectid),
    substitute BIGINT NOT NULL REFERENCES usertable (objectid)
);

-- Extension classes run for an activity's form (form.service.support.ActivityCustomClasses): validators and
-- setters on acceptance, with their ordered parameters (variable ids or literals); data choosers of a form
-- variable (variableid), with their custom keys as "key=value".
CREATE TABLE IF NOT EXISTS pm_activity_classes (
    id BIGSERIAL PRIMARY KEY,
    processdefid VARCHAR(255) NOT NULL,
    activitydefid VARCHAR(255) NOT NULL,
    kind VARCHAR(16) NOT NULL CHECK (kind IN ('VALIDATOR', 'SETTER', 'DATACHOOSER')),
    classname VARCHAR(1024) NOT NULL,
    variableid VARCHAR(255),
    parameters TEXT[] NOT NULL DEFAULT '{}',
    position INT NOT NULL DEFAULT 0
);

-- Workflow engine: process definitions, processes, activities, assignments, deadlines, variables, comments
CREATE SEQUENCE IF NOT EXISTS objectid_seq START 1000100;

CREATE TABLE IF NOT EXISTS processdefinitions (
    oid BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    packageid VARCHAR(100) NOT NULL,
    processdefinitionid VARCHAR(100) NOT NULL,
    processdefinitionname VARCHAR(255),
    processdefinitioncreated BIGINT
);

CREATE TABLE IF NOT EXISTS processstates (
    oid BIGINT PRIMARY KEY,
    keyvalue VARCHAR(100) NOT NULL UNIQUE,
    name VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS activitystates (
    oid BIGINT PRIMARY KEY,
    keyvalue VARCHAR(100) NOT NULL UNIQUE,
    name VARCHAR(100) NOT NULL
);

INSERT INTO processstates (oid, keyvalue, name) VALUES
    (1000000, 'open.running', 'open.running'),
    (1000002, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000004, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000006, 'closed.completed', 'closed.completed'),
    (1000008, 'closed.terminated', 'closed.terminated'),
    (1000010, 'closed.aborted', 'closed.aborted')
ON CONFLICT DO NOTHING;

INSERT INTO activitystates (oid, keyvalue, name) VALUES
    (1000001, 'open.running', 'open.running'),
    (1000003, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 'closed.completed', 'closed.completed'),
    (1000009, 'closed.terminated', 'closed.terminated'),
    (1000011, 'closed.aborted', 'closed.aborted')
ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS processes (
    oid BIGINT PRIMARY KEY,
    id VARCHAR(100) NOT NULL UNIQUE,
    processdefinition BIGINT NOT NULL REFERENCES processdefinitions (oid),
    pdefname VARCHAR(255) NOT NULL,
    resourcerequesterid VARCHAR(100),
    state BIGINT NOT NULL REFERENCES processstates (oid),
    name VARCHAR(255),
    description VARCHAR(4000),
    created BIGINT NOT NULL,
    started BIGINT,
    laststatetime BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS activities (
    oid BIGINT PRIMARY KEY,
    id VARCHAR(100) NOT NULL UNIQUE,
    activitydefinitionid VARCHAR(100) NOT NULL,
    process BIGINT NOT NULL REFERENCES processes (oid),
    processid VARCHAR(100) NOT NULL,
    pdefname VARCHAR(255) NOT NULL,
    resourceid VARCHAR(100),
    state BIGINT NOT NULL REFERENCES activitystates (oid),
    name VARCHAR(255),
    description VARCHAR(4000),
    activated BIGINT NOT NULL,
    accepted BIGINT,
    laststatetime BIGINT NOT NULL
);

ALTER TABLE activities ADD COLUMN IF NOT EXISTS limittime BIGINT;

CREATE TABLE IF NOT EXISTS assignmentstable (
    oid BIGINT PRIMARY KEY,
    activity BIGINT NOT NULL REFERENCES activities (oid),
    activityid VARCHAR(100) NOT NULL,
    activityprocessid VARCHAR(100) NOT NULL,
    resourceid VARCHAR(100) NOT NULL,
    isaccepted BOOLEAN NOT NULL DEFAULT FALSE,
    UNIQUE (activity, resourceid)
);

CREATE TABLE IF NOT EXISTS deadlines (
    oid BIGINT PRIMARY KEY,
    process BIGINT NOT NULL REFERENCES processes (oid),
    activity BIGINT NOT NULL REFERENCES activities (oid),
    timelimit BIGINT NOT NULL,
    exceptionname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS pm_activatedtimes (
    activityid VARCHAR(100) PRIMARY KEY,
    activatedtime BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS processdata (
    processid VARCHAR(100) NOT NULL REFERENCES processes (id),
    name VARCHAR(100) NOT NULL,
    vclass VARCHAR(100) NOT NULL,
    vvalue TEXT,
    PRIMARY KEY (processid, name)
);

CREATE TABLE IF NOT EXISTS activitydata (
    activityid VARCHAR(100) NOT NULL REFERENCES activities (id),
    name VARCHAR(100) NOT NULL,
    vclass VARCHAR(100) NOT NULL,
    vvalue TEXT,
    PRIMARY KEY (activityid, name)
);

CREATE TABLE IF NOT EXISTS pm_comments (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(100) NOT NULL,
    activityid VARCHAR(100),
    userid VARCHAR(255),
    comment TEXT,
    timestamp BIGINT
);

CREATE TABLE IF NOT EXISTS pm_activityredirections (
    id BIGSERIAL PRIMARY KEY,
    sourceuser BIGINT NOT NULL REFERENCES usertable (objectid),
    processdefid VARCHAR(100) NOT NULL,
    activitydefid VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_activityredirectionusers (
    redirectionid BIGINT NOT NULL REFERENCES pm_activityredirections (id) ON DELETE CASCADE,
    userid BIGINT NOT NULL REFERENCES usertable (objectid),
    PRIMARY KEY (redirectionid, userid)
);

CREATE TABLE IF NOT EXISTS pm_activityredirectiongroups (
    redirectionid BIGINT NOT NULL REFERENCES pm_activityredirections (id) ON DELETE CASCADE,
    groupid BIGINT NOT NULL REFERENCES grouptable (objectid),
    PRIMARY KEY (redirectionid, groupid)
);

-- Index tables of the shipped process definitions: one row per process, one column per variable

CREATE TABLE IF NOT EXISTS pm_idx_st_faktury (
    processid VARCHAR(100) PRIMARY KEY REFERENCES processes (id),
    initiator TEXT,
    adres_sprzedawcy TEXT,
    blokada_platnosci TEXT,
    certyfikat TEXT,
    data_ksiegowania TEXT,
    data_kursu_waluty TEXT,
    data_pz TEXT,
    data_rejestracji_faktur TEXT,
    data_vat TEXT,
    data_wplywu_dokumentu TEXT,
    data_wykonania_uslugida TEXT,
    data_wystawienia_faktur TEXT,
    dokument_korygujacy TEXT,
    forma_platnosci TEXT,
    grupa_kapitalowa TEXT,
    id_dokumentu TEXT,
    id_rodzaju_faktury TEXT,
    identyfikator_typu_fakt TEXT,
    kod_spolki TEXT,
    kod_waluty TEXT,
    kod_warunku_platnosci TEXT,
    konto_bankowe TEXT,
    kurs_waluty DOUBLE PRECISION,
    metoda_kasowa TEXT,
    nabywca TEXT,
    nip_sprzedawcy TEXT,
    nr_barcode TEXT,
    nr_dokumentu_sap TEXT,
    nr_dziennika TEXT,
    nr_faktury TEXT,
    nr_faktury_pierwotnej TEXT,
    nr_sap_sprzedawcy TEXT,
    numer_segregatora TEXT,
    numer_umowy TEXT,
    oblicz_vat_automatyczni TEXT,
    odczyt_danych_status TEXT,
    opis_dokumentu TEXT,
    osoba_merytoryczna TEXT,
    osoba_merytoryczna_logi TEXT,
    osoba_rejestrujaca_logi TEXT,
    osoba_weryfikujaca TEXT,
    osoba_weryfikujaca_logi TEXT,
    podstawa_platnosci TEXT,
    rabat DOUBLE PRECISION,
    rodzaj_faktury TEXT,
    rok_fiskalny TEXT,
    skrocony_nr_faktury TEXT,
    sposob_rozliczenia_vat TEXT,
    sprzedawca TEXT,
    status_eksportu TEXT,
    status_rozbieznosci TEXT,
    status_terminu_platnosc TEXT,
    termin_platnosci TEXT,
    typ_faktury TEXT,
    waluta TEXT,
    wartosc_faktury_brut_w DOUBLE PRECISION,
    wartosc_faktury_brutto DOUBLE PRECISION,
    wartosc_faktury_netto_w DOUBLE PRECISION,
    wymagana_korekta TEXT,
    zamowienie TEXT,
    zrodlo_wplywu TEXT,
    zs_t1_r TEXT
);

CREATE TABLE IF NOT EXISTS pm_idx_kp (
    processid VARCHAR(100) PRIMARY KEY REFERENCES processes (id),
    initiator TEXT,
    action TEXT,
    adres TEXT,
    adres_inny TEXT,
    adres_korespondencyjny TEXT,
    adresat_do_korespondenc TEXT,
    data_wplywu TEXT,
    dodaj_do_obserwowanych BOOLEAN,
    email TEXT,
    id_dokumentu TEXT,
    id_procesu_faktur TEXT,
    id_sprawy TEXT,
    kod_pocztowy TEXT,
    kod_pocztowy_inny TEXT,
    kraj TEXT,
    kraj_inny TEXT,
    licznik_utworzonych_zad BIGINT,
    licznik_zadan_obserwuja BIGINT,
    lista_loginow TEXT,
    lista_odbiorcow TEXT,
    loginy_osob_blokujacych TEXT,
    lokalizacja_oryginalu TEXT,
    metoda_dostarczenia TEXT,
    miejscowosc TEXT,
    miejscowosc_inny TEXT,
    nazwa_lub_nazwisko_i_im TEXT,
    nazwisko_i_imie_login TEXT,
    nie_informuj_mnie_o_tej BOOLEAN,
    nip TEXT,
    nr_barcode TEXT,
    nr_dziennika TEXT,
    nr_faxu TEXT,
    nr_sprawy_stelmet TEXT,
    nr_telefonu TEXT,
    obserwujacy TEXT,
    opis_dokumentu TEXT,
    opis_sprawy TEXT,
    osoba_kontaktowa TEXT,
    osoba_rejestrujaca TEXT,
    osoba_rejestrujaca_logi TEXT,
    pp_opis_zadania TEXT,
    przeslane_przez TEXT,
    przeslane_przez_login TEXT,
    spolka TEXT,
    sposob_obslugi TEXT,
    status TEXT,
    status_blokady TEXT,
    status_obserwowanych_za TEXT,
    status_utworzonych_zada TEXT,
    typ_dokumentu TEXT,
    uzytkownik_obslugujacy TEXT,
    zalogowany_login TEXT,
    zapamietaj_adres_do_kor BOOLEAN,
    zrodlo_wplywu TEXT
);

CREATE TABLE IF NOT EXISTS pm_idx_kw (
    processid VARCHAR(100) PRIMARY KEY REFERENCES processes (id),
    initiator TEXT,
    adres TEXT,
    adres_do_korespondencji TEXT,
    adres_korespondencyjny TEXT,
    adresat TEXT,
    adresat_do_korespondenc TEXT,
    data_dokumentu TEXT,
    data_zlecenia_wysylki TEXT,
    gabaryt TEXT,
    id_dokumentu TEXT,
    inicjator TEXT,
    kanal_wyslania TEXT,
    kancelaria_login TEXT,
    kod_pocztowy TEXT,
    kod_pocztowy_do_korespo TEXT,
    kod_spolki TEXT,
    kraj TEXT,
    kraj_do_korespondencji TEXT,
    kraj_europejski TEXT,
    metoda_wyslania TEXT,
    miejsce_rejestracji TEXT,
    miejscowosc TEXT,
    miejscowosc_do_korespon TEXT,
    nazwa_firmy_lub_nazwisk TEXT,
    nip TEXT,
    nr_dziennika TEXT,
    opis_zawartosci TEXT,
    osoba_rejestrujaca_logi TEXT,
    rodzaj_przesylki TEXT,
    spolka TEXT,
    sposob_obslugi TEXT,
    status TEXT,
    strefa TEXT,
    szczegoly TEXT,
    zapamietaj_adres_do_kor BOOLEAN,
    zawartosc TEXT
);

CREATE TABLE IF NOT EXISTS pm_idx_box_umowy (
    processid VARCHAR(100) PRIMARY KEY REFERENCES processes (id),
    initiator TEXT,
    adres_kontrahenta TEXT,
    data_obowiazywania_do TEXT,
    data_obowiazywania_od TEXT,
    data_rejestracji TEXT,
    data_wyslania_powiadomi TEXT,
    data_wystawienia TEXT,
    data_zawarcia TEXT,
    identyfikator_umowy_pie TEXT,
    kod_klienta TEXT,
    kontrahent TEXT,
    krszdg_kontrahenta TEXT,
    nazwa_dokumentu TEXT,
    nazwa_klasy_dokumentu TEXT,
    nip_kontrahenta TEXT,
    numer_aneksu TEXT,
    numer_kontrahenta TEXT,
    numer_obcy TEXT,
    numer_umowy TEXT,
    numer_umowy_pierwotnej TEXT,
    opis_dokumentu TEXT,
    osoba_odpowiedzialna TEXT,
    osoba_odpowiedzialna_lo TEXT,
    przedmiot_umowy TEXT,
    regonpesel_kontrahenta TEXT,
    rodzaj_dokumentu TEXT,
    sposob_zamkniecia_umowy TEXT,
    status TEXT,
    status_umowy_w_procesie TEXT,
    typ_umowy TEXT,
    uzytkownik_akceptujacy TEXT
);

CREATE TABLE IF NOT EXISTS pm_idx_etykiety (
    processid VARCHAR(100) PRIMARY KEY REFERENCES processes (id),
    initiator TEXT,
    liczba_kodow_do_wydruko BIGINT,
    numer_dokumentu TEXT,
    numer_segregatora TEXT,
    ostatni_dokument_w_seg TEXT,
    oznaczenie_segregatora TEXT,
    pierwszy_dokument_w_seg TEXT,
    spolka_identyfikator TEXT,
    tydzien TEXT,
    typ_dokumentu_identyfik TEXT
);

-- Audits (com.valdador.pwfl.audit): times are epoch milliseconds; ids come from pm_audits_id_seq.
CREATE SEQUENCE IF NOT EXISTS pm_audits_id_seq;
CREATE TABLE IF NOT EXISTS pm_audits (
    id BIGINT PRIMARY KEY,
    userid VARCHAR(255),
    ipaddress VARCHAR(255),
    threadid VARCHAR(255),
    audittype VARCHAR(255) NOT NULL,
    auditstarted BIGINT NOT NULL,
    auditstopped BIGINT NOT NULL,
    auditduration BIGINT NOT NULL,
    auditsuccess BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS pm_audit_params (
    audit_id BIGINT PRIMARY KEY REFERENCES pm_audits (id) ON DELETE CASCADE,
    params TEXT
);

-- System parameter categories and the values of COMBOBOX parameters (administration.configuration)
CREATE TABLE IF NOT EXISTS pm_systemparameter_categories (
    category_key VARCHAR(255) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS pm_systemparameter_combovalues (
    id BIGSERIAL PRIMARY KEY,
    parameter_id BIGINT NOT NULL REFERENCES pm_systemparameters (id) ON DELETE CASCADE,
    combo_value TEXT
);

-- Password policy profiles, their assignments (per group, global), users' password history and avatars
-- (administration.user, administration.user.security).
CREATE TABLE IF NOT EXISTS pm_password_profiles (
    id BIGSERIAL PRIMARY KEY,
    profile_key VARCHAR(255) NOT NULL UNIQUE,
    priority BIGINT NOT NULL,
    min_length INT NOT NULL,
    min_uppercase INT NOT NULL,
    min_lowercase INT NOT NULL,
    min_digits INT NOT NULL,
    min_special INT NOT NULL,
    history_length INT NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_password_profile_groups (
    id BIGSERIAL PRIMARY KEY,
    group_id BIGINT NOT NULL REFERENCES grouptable (objectid),
    profile_id BIGINT NOT NULL REFERENCES pm_password_profiles (id)
);

CREATE TABLE IF NOT EXISTS pm_password_default_profile_groups (
    id BIGSERIAL PRIMARY KEY,
    group_id BIGINT NOT NULL REFERENCES grouptable (objectid),
    default_profile VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_password_global_profile (
    id BIGSERIAL PRIMARY KEY,
    default_profile VARCHAR(64),
    profile_id BIGINT REFERENCES pm_password_profiles (id)
);

CREATE TABLE IF NOT EXISTS pm_password_history (
    id BIGSERIAL PRIMARY KEY,
    user_id BIGINT NOT NULL REFERENCES usertable (objectid),
    password VARCHAR(255) NOT NULL,
    changed TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_user_avatars (
    user_id BIGINT PRIMARY KEY REFERENCES usertable (objectid),
    avatar BYTEA NOT NULL,
    mini_avatar BYTEA NOT NULL
);

-- Scheduled tasks (com.talrarex.util.scheduledTasks.ScheduledTasksRunner): the @AdvancedTask method of a class, its
-- parameters in order, next run and period in milliseconds (none: runs once)
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    class_name VARCHAR(500) NOT NULL,
    method_name VARCHAR(255) NOT NULL,
    next_run TIMESTAMP NOT NULL,
    period BIGINT,
    active BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS pm_scheduled_task_params (
    task_id BIGINT NOT NULL REFERENCES pm_scheduled_tasks (id) ON DELETE CASCADE,
    position INT NOT NULL,
    value TEXT,
    PRIMARY KEY (task_id, position)
);

-- Contractor register (tools/AddingContractor); senders of correspondence (box_kor) are rows with their own view
CREATE TABLE IF NOT EXISTS pm_box_kontrahent (
    id BIGSERIAL PRIMARY KEY,
    kontrahent TEXT,
    numer_kontrahenta TEXT,
    nip_kontrahenta TEXT,
    adres_kontrahenta TEXT,
    regonpesel_kontrahenta TEXT,
    krszdg_kontrahenta TEXT,
    process VARCHAR(100),
    dane_kontaktowe_kontrahenta TEXT
);

CREATE OR REPLACE VIEW pm_box_kontrahent_view AS
    SELECT id, kontrahent, numer_kontrahenta, nip_kontrahenta, adres_kontrahenta, regonpesel_kontrahenta,
           krszdg_kontrahenta, process, dane_kontaktowe_kontrahenta
    FROM pm_box_kontrahent;

CREATE OR REPLACE VIEW pm_box_nazwa_nadawcy_view AS
    SELECT id, kontrahent AS nazwa_nadawcy, adres_kontrahenta AS adres_nadawcy,
           dane_kontaktowe_kontrahenta AS dane_kontaktowe_nadawcy, process
    FROM pm_box_kontrahent;

-- Stored queries of the component library (DBTools, ExecuteQueryDataChooser): "?" placeholders, parameters
-- "name[:type]" one per placeholder; externaldb TRUE runs on the connection fullclassname opens for externaldbconfname
CREATE TABLE IF NOT EXISTS pm_querydatachooser (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    query TEXT,
    countquery TEXT,
    parameters TEXT,
    externaldb VARCHAR(10),
    externaldbconfname VARCHAR(255),
    fullclassname VARCHAR(500)
);

-- External database connections of the component library (ExternalDBConfManager)
CREATE TABLE IF NOT EXISTS pm_externaldbconf (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    driver VARCHAR(255) NOT NULL,
    url VARCHAR(1000) NOT NULL,
    login VARCHAR(255),
    password VARCHAR(255)
);

-- Project-management module (bridge stand-in in stubs/): project types, projects (a subproject names its parent)
-- with their index values, tasks, permissions, and archive files attached to projects and tasks
CREATE TABLE IF NOT EXISTS pm_mpp_projecttype (
    id BIGSERIAL PRIMARY KEY,
    symbol VARCHAR(255) NOT NULL UNIQUE,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_mpp_project (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    description TEXT,
    type_id BIGINT NOT NULL REFERENCES pm_mpp_projecttype (id),
    parent_project BIGINT REFERENCES pm_mpp_project (id),
    creator VARCHAR(255),
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_mpp_project_index (
    project_id BIGINT NOT NULL REFERENCES pm_mpp_project (id),
    symbol VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (project_id, symbol)
);

CREATE TABLE IF NOT EXISTS pm_mpp_task (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    description TEXT,
    parent_project BIGINT NOT NULL REFERENCES pm_mpp_project (id),
    creator VARCHAR(255),
    executor_id BIGINT,
    status VARCHAR(32) NOT NULL,
    plannedenddate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pm_mpp_permission (
    id BIGSERIAL PRIMARY KEY,
    project_id BIGINT REFERENCES pm_mpp_project (id),
    task_id BIGINT REFERENCES pm_mpp_task (id),
    user_id BIGINT,
    group_id BIGINT,
    permission VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_mpp_document (
    id BIGSERIAL PRIMARY KEY,
    project_id BIGINT NOT NULL REFERENCES pm_mpp_project (id),
    task_id BIGINT REFERENCES pm_mpp_task (id),
    file_id BIGINT NOT NULL,
    added_by VARCHAR(255)
);

-- The project types the extension creates: cases (SPR) and incoming correspondence (KZP)
INSERT INTO pm_mpp_projecttype (id, symbol, name) VALUES (1, 'SPR', 'Sprawa'), (2, 'KZP', 'Korespondencja przychodząca')
ON CONFLICT DO NOTHING;
SELECT setval('pm_mpp_projecttype_id_seq', GREATEST((SELECT max(id) FROM pm_mpp_projecttype), 1));

-- Process and activity definition settings (e.g. futureTasks: whether others' open tasks show in the calendar)
CREATE TABLE IF NOT EXISTS pm_processsettings (
    processdefid VARCHAR(255) NOT NULL,
    activitydefid VARCHAR(255) NOT NULL DEFAULT '',
    name VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (processdefid, activitydefid, name)
);

-- Users' saved process searches (a view saved from SQL holds its query), their variables and shares
CREATE TABLE IF NOT EXISTS pm_usersearchviews (
    id BIGSERIAL PRIMARY KEY,
    viewname VARCHAR(255) NOT NULL,
    viewdescr VARCHAR(4000),
    username VARCHAR(255) NOT NULL,
    showformonresult VARCHAR(10),
    showsearchresultonresult VARCHAR(10),
    sqlquery TEXT
);

CREATE TABLE IF NOT EXISTS pm_usersearchview_variables (
    id BIGSERIAL PRIMARY KEY,
    viewid BIGINT NOT NULL REFERENCES pm_usersearchviews (id) ON DELETE CASCADE,
    name VARCHAR(255) NOT NULL,
    value TEXT,
    value2 TEXT,
    sorttype VARCHAR(10),
    position VARCHAR(10),
    active VARCHAR(10),
    uppercase VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS pm_usersearchview_protections (
    id BIGSERIAL PRIMARY KEY,
    viewid BIGINT NOT NULL REFERENCES pm_usersearchviews (id) ON DELETE CASCADE,
    userid VARCHAR(255) NOT NULL,
    isgroup BOOLEAN NOT NULL DEFAULT FALSE
);

-- Reports over search views or Jasper templates, their columns (parameters) and parameters' value lists
CREATE TABLE IF NOT EXISTS pm_reports (
    id BIGSERIAL PRIMARY KEY,
    viewid BIGINT REFERENCES pm_usersearchviews (id),
    reportname VARCHAR(255) NOT NULL,
    reportdescr VARCHAR(4000),
    reportaccess VARCHAR(20) NOT NULL,
    username VARCHAR(255) NOT NULL,
    showformonresult VARCHAR(10),
    canfilterresult VARCHAR(10),
    reporttype VARCHAR(20),
    reportdefinitionpath VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS pm_report_variables (
    id BIGSERIAL PRIMARY KEY,
    reportid BIGINT NOT NULL REFERENCES pm_reports (id) ON DELETE CASCADE,
    name VARCHAR(255) NOT NULL,
    viewname VARCHAR(255),
    sorttype VARCHAR(20),
    position VARCHAR(10),
    active VARCHAR(10),
    grouped VARCHAR(10),
    sumvalue VARCHAR(10),
    avgvalue VARCHAR(10),
    minvalue VARCHAR(10),
    maxvalue VARCHAR(10),
    countvalue VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS pm_report_list_values (
    id BIGSERIAL PRIMARY KEY,
    reportvariableid BIGINT NOT NULL REFERENCES pm_report_variables (id) ON DELETE CASCADE,
    valueid TEXT,
    valuedisplay TEXT
);

-- Invoice kinds with their SAP invoice type, and the variables each kind requires (typ_zmiennej F: header field,
-- T: dynamic table column)
CREATE TABLE IF NOT EXISTS pm_st_rodzaj_faktury (
    id SERIAL PRIMARY KEY,
    rodzaj_faktury VARCHAR(255),
    id_rodzaju_faktury VARCHAR(255),
    typ_faktury VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_pola_wymagane (
    id SERIAL PRIMARY KEY,
    id_zmiennej VARCHAR(255),
    typ_zmiennej VARCHAR(255),
    rodzaj_id INTEGER REFERENCES pm_st_rodzaj_faktury (id)
);

-- Invoice process (faktur): companies, scan places, responsible persons, defaults, document classes searched
-- for transport invoices, receipt index mapping, certificate keywords, units, exchange rates, transport types
CREATE TABLE IF NOT EXISTS pm_st_spolki (
    kod VARCHAR(255) PRIMARY KEY,
    nazwa VARCHAR(1024),
    nazwa_slownik VARCHAR(1024),
    siedziba_miasto VARCHAR(255),
    nazwa_grupy_pracownikow VARCHAR(255),
    dziennik_kod VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_miejsce_skan (
    id SERIAL PRIMARY KEY,
    kod VARCHAR(255),
    login VARCHAR(255),
    miejsce VARCHAR(255),
    spolka VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS pm_st_klient_rodzaj_faktury (
    nrsap VARCHAR(255) PRIMARY KEY,
    rodzaj_id INTEGER REFERENCES pm_st_rodzaj_faktury (id)
);

CREATE OR REPLACE VIEW pm_st_v_klient_odpowiedzialny AS
    SELECT k.nip, k.nrsap AS nr_sap, k.osobaodpowiedzialna AS odpowiedzialny,
           r.typ_faktury, r.id_rodzaju_faktury, r.rodzaj_faktury
    FROM pm_st_klient k JOIN pm_st_klient_rodzaj_faktury kr ON kr.nrsap = k.nrsap
         JOIN pm_st_rodzaj_faktury r ON r.id = kr.rodzaj_id
    WHERE k.typ = 'D' AND k.osobaodpowiedzialna <> '';

CREATE TABLE IF NOT EXISTS pm_st_domyslne_wartosci (
    id SERIAL PRIMARY KEY,
    typ_faktury VARCHAR(255),
    id_zmiennej VARCHAR(255),
    wartosc VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS pm_st_ftr_param_wej (
    id SERIAL PRIMARY KEY,
    nazwa_klasy_dokumentow VARCHAR(255),
    nazwa_indeksu_w_archiwum VARCHAR(255),
    id_zmiennej_procesu VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_indeksy_zs (
    indeks_sap VARCHAR(255),
    indeks_lp VARCHAR(255),
    PRIMARY KEY (indeks_sap, indeks_lp)
);

CREATE TABLE IF NOT EXISTS pm_st_certyfikat_sk (
    slowo_kluczowe VARCHAR(255) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS pm_st_jednostki_miar (
    handlowo VARCHAR(255) PRIMARY KEY,
    jedn_sap VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cuf_currencyexchangerate (
    code VARCHAR(10),
    date DATE,
    rate NUMERIC(19,6),
    PRIMARY KEY (code, date)
);

CREATE TABLE IF NOT EXISTS pm_st_typ_transportu (
    typ_faktury VARCHAR(255),
    rodzaj_transportu VARCHAR(255),
    PRIMARY KEY (typ_faktury, rodzaj_transportu)
);

INSERT INTO pm_querydatachooser (name, query, countquery, parameters)
SELECT 'pm_st_typ_transportu', 'select rodzaj_transportu from pm_st_typ_transportu where typ_faktury = ? order by rodzaj_transportu',
       'select count(*) from pm_st_typ_transportu where typ_faktury = ?', 'typ_faktury'
WHERE NOT EXISTS (SELECT 1 FROM pm_querydatachooser WHERE name = 'pm_st_typ_transportu');

-- Counterparties' correspondence addresses, the sending channels of outgoing correspondence (kw) and the case
-- register (cases.SaveCase)
CREATE TABLE IF NOT EXISTS pm_st_kontrahent (
    nip VARCHAR(255),
    nazwa_firmy VARCHAR(1024),
    nazwa_fsp VARCHAR(1024),
    adres_fsp VARCHAR(1024),
    kod_pocztowy_fsp VARCHAR(255),
    miejscowosc_fsp VARCHAR(255),
    kraj_fsp VARCHAR(255),
    zalacznik_fsp VARCHAR(255),
    wykonawca VARCHAR(1024),
    nazwa_firmy_dk VARCHAR(1024),
    adres_dk VARCHAR(1024),
    kod_pocztowy_dk VARCHAR(255),
    miejscowosc_dk VARCHAR(255),
    kraj_dk VARCHAR(255),
    adres_korespondencyjny VARCHAR(1024),
    osoba_kontaktowa VARCHAR(255),
    nr_tel VARCHAR(255),
    nr_fax VARCHAR(255),
    email VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_kw_kanal (
    nazwa VARCHAR(255) PRIMARY KEY,
    sposob_obslugi VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_sprawy (
    nr_sprawy VARCHAR(255) PRIMARY KEY,
    opis TEXT
);

-- Scheduled mail tasks: stored task queries and the tasks already mailed (EmailTasksSender), scan-point locations
-- of users (FilesMonitoringListSender), the users' open tasks (GroupMessagesSender)
CREATE TABLE IF NOT EXISTS pm_cust_queries (
    id BIGSERIAL PRIMARY KEY,
    queryid VARCHAR(255) NOT NULL,
    query TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_tasks_sent (
    taskid BIGINT NOT NULL,
    queryid BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_st_lokalizacja_punktu_skanowania (
    nazwa_lokalizacji VARCHAR(255) NOT NULL,
    login VARCHAR(255) NOT NULL
);

CREATE OR REPLACE VIEW pm_st_v_zadania_w_workflow AS
    SELECT a.resourceid AS userid, a.activityid, a.activityprocessid AS processid
    FROM assignmentstable a
    JOIN activities act ON act.oid = a.activity
    JOIN activitystates s ON s.oid = act.state
    WHERE s.keyvalue LIKE 'open.%';

-- Contract process (umowy): document classes offered for the required documents, and the steps of a process type
-- with the variables and the role of each step's acceptor
CREATE TABLE IF NOT EXISTS pm_st_klasy_dokumentow (
    id SERIAL PRIMARY KEY,
    nazwa_klasy VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_zadania (
    id SERIAL PRIMARY KEY,
    typ_procesu VARCHAR(255),
    nazwa_zadania VARCHAR(255),
    id_zmiennej_login VARCHAR(255),
    id_zmiennej_nazwa VARCHAR(255),
    id_roli VARCHAR(255)
);

-- Correspondence (pocztap/pocztaw): countries with their zone, comments of incoming correspondence (action ids as
-- in SaveStateOfCommentTable), and the open incoming-correspondence tasks past their deadline or past the planned
-- end of an open project-management task of their register number
CREATE TABLE IF NOT EXISTS pm_st_kraj (
    id SERIAL PRIMARY KEY,
    nazwa VARCHAR(255),
    kod VARCHAR(10),
    kraj_europejski VARCHAR(255),
    strefa VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_st_komentarze (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(100),
    activityid VARCHAR(100),
    creator VARCHAR(255),
    action INTEGER,
    recipient VARCHAR(255),
    date VARCHAR(32),
    comments TEXT
);

CREATE OR REPLACE VIEW pm_st_v_lista_przeterminowanych_zadan_kp AS
    SELECT a.id AS activityid, a.processid, asg.resourceid AS uzytkownik, i.id_dokumentu AS nr_dziennika
    FROM activities a
    JOIN activitystates s ON s.oid = a.state AND s.keyvalue LIKE 'open.%'
    JOIN assignmentstable asg ON asg.activity = a.oid
    JOIN pm_idx_kp i ON i.processid = a.processid
    WHERE EXISTS (SELECT 1 FROM deadlines d WHERE d.activity = a.oid AND d.timelimit < extract(epoch FROM now()) * 1000)
       OR EXISTS (SELECT 1 FROM pm_mpp_project p JOIN pm_mpp_task t ON t.parent_project = p.id
                  WHERE p.name = i.id_dokumentu AND t.status IN ('NEW', 'ACTIVE') AND t.plannedenddate < now());
