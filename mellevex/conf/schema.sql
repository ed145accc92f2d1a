-- Tables of the server, named as in mellevex.env. Loaded by bin/db.sh; safe to load again.
SET client_min_messages = warning;
CREATE TABLE IF NOT EXISTS targettbl (
    ID       varchar(64) PRIMARY KEY,
    HOST     varchar(255),
    PORT     integer,
    AE       varchar(64),
    PROTOCOL varchar(8),
    TYPE     varchar(8)
);
CREATE TABLE IF NOT EXISTS wormholequeuetbl (
    WHQID     serial PRIMARY KEY,
    TIMETAG   varchar(64),
    REPLICAID varchar(64),
    COMMAND   varchar(64),
    PARAMS    text
);
CREATE TABLE IF NOT EXISTS studytbl (
    STYIUID varchar(128) PRIMARY KEY,
    ISORDER boolean DEFAULT false,
    NUMOBJ  integer DEFAULT 0
);
CREATE TABLE IF NOT EXISTS objecttbl (
    STYIUID varchar(128),
    FNAME   varchar(255),
    PRIMARY KEY (STYIUID, FNAME)
);
CREATE TABLE IF NOT EXISTS reporttbl (
    SRCSTUDY varchar(128)
);
CREATE TABLE IF NOT EXISTS refcounttbl (
    TYPE     varchar(32),
    ID       varchar(255),
    REFERRER varchar(255)
);
