-- Stand-in for the platform's "scm" database: the H2 tables behind kd.bos.db.DB, holding only the
-- tables and columns that the project's SQL names (material plan sync, ASS restore/recalc/net-add
-- detail, order pool write-backs). The rows of loaded records are put in by the host's loader.

-- MRPMaterialIPlanSync: material plan and its extension row (same fid)
CREATE TABLE t_mpdm_materialplan (
    fid BIGINT PRIMARY KEY,
    fmasterid BIGINT,
    fmaterialid BIGINT,
    fcreateorgid BIGINT,
    fmaterialattr VARCHAR(36),
    foperatorid BIGINT,
    fctrlstrategy VARCHAR(36),
    fstatus VARCHAR(1),
    fenable VARCHAR(1),
    fplantag VARCHAR(1),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fismrp BOOLEAN,
    fadjustbatchstrtegy BOOLEAN
);

CREATE TABLE t_mpdm_materialplan_e (
    fid BIGINT PRIMARY KEY,
    fplanmode VARCHAR(1),
    fmanufacturegroupid BIGINT,
    freversalpriority VARCHAR(1),
    fwriteoffdirection VARCHAR(1),
    fforwardperiod DECIMAL(23, 10),
    fbackwardperiod DECIMAL(23, 10),
    freservedtype VARCHAR(1),
    fyield DECIMAL(23, 10),
    fwastagerate DECIMAL(23, 10),
    fwastagerateformula VARCHAR(1),
    fleadtimetype VARCHAR(1),
    ffixedleadtime DECIMAL(23, 10),
    fchangeleadtime DECIMAL(23, 10),
    finspectionleadtime DECIMAL(23, 10),
    fpreprocessingtime DECIMAL(23, 10),
    fpostprocessingtime DECIMAL(23, 10),
    fchangebatch DECIMAL(23, 10),
    flotpolicy VARCHAR(1),
    fbatchqty DECIMAL(23, 10),
    fbatchincrement DECIMAL(23, 10),
    fminlotsize DECIMAL(23, 10),
    fmaxlotsize DECIMAL(23, 10),
    fseparatorsymbol VARCHAR(1),
    fintervalperiod DECIMAL(23, 10),
    fpartitionbase DECIMAL(23, 10),
    fdynamiccycle DECIMAL(23, 10),
    ffixedperiod DECIMAL(23, 10)
);

-- ASS material detail, after snapshot: head, entries, sub-entries
CREATE TABLE t_mrp_materialdetailaf (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(80),
    frecalcdate TIMESTAMP,
    fisrecalc VARCHAR(1)
);

CREATE TABLE t_mrp_materialdetailafe (
    fentryid BIGINT
);

CREATE TABLE t_mrp_materialdetailafse (
    fentryid BIGINT
);

-- ASSCalcNetAddDetailStep: net-add detail head
CREATE TABLE t_mrp_assnetadddetail (
    fid BIGINT PRIMARY KEY,
    fassrunlog BIGINT,
    fmrprunlog BIGINT,
    fassplan BIGINT,
    fcreatetime TIMESTAMP
);

-- Order pool: reserve write-back (CPS) and kitting date write-back (ASS)
CREATE TABLE t_mps_orderpoolmodel (
    fid BIGINT PRIMARY KEY,
    freservedetail VARCHAR(255),
    freserveinfo_tag CLOB,
    finvreserveqty DECIMAL(23, 10),
    fmaterialreadydate TIMESTAMP
);

-- Kitting analysis (CPS): the entry rows of the kitting details and the shortage rows
-- (CPSUtil.batchExecuteSql: header id, sequence and the row's fields as JSON)
CREATE TABLE t_mrp_cps_detailentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fentrydata CLOB
);

CREATE TABLE t_mrp_cps_shortageentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fentrydata CLOB
);
