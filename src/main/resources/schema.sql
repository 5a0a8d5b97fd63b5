-- Tables of the sorter server (MariaDB). Run at every start (spring.sql.init.mode: always), so every
-- statement must be repeatable: CREATE TABLE IF NOT EXISTS only.

CREATE TABLE IF NOT EXISTS tt_basic_config (
    id INT NOT NULL AUTO_INCREMENT,
    basic_key VARCHAR(255),
    basic_value VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_local_sort_info (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    weight VARCHAR(255),
    slot1 INT,
    slot2 INT,
    slot3 INT,
    slot4 INT,
    record_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_machine_info (
    id INT NOT NULL AUTO_INCREMENT,
    begin_time VARCHAR(255),
    end_time VARCHAR(255),
    status VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_machine_ops_info (
    id BIGINT NOT NULL AUTO_INCREMENT,
    worker_no VARCHAR(255),
    ops_type INT,
    ops_desc VARCHAR(255),
    ops_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_machine_status_local (
    id BIGINT NOT NULL AUTO_INCREMENT,
    begin_time DATETIME,
    end_time DATETIME,
    status INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_event_log (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    event_type VARCHAR(255),
    event_desc VARCHAR(255),
    sorter_id VARCHAR(255),
    car_id INT,
    plc_id VARCHAR(255),
    event_time DATETIME,
    record_time DATETIME,
    extra_info TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_off_info (
    id VARCHAR(255) NOT NULL,
    barcode VARCHAR(255),
    barcode_list VARCHAR(255),
    sorter_id VARCHAR(255),
    car_id INT,
    plc_id VARCHAR(255),
    server_slots VARCHAR(255),
    dropped_slot INT,
    sorting_id VARCHAR(255),
    box_code VARCHAR(255),
    turn_number INT,
    obr_no INT,
    error_code_svr INT,
    error_code_plc INT,
    packet_scan_time DATETIME,
    packet_on_time DATETIME,
    packet_off_time DATETIME,
    upload_flag INT,
    upload_num INT,
    slot_district INT,
    road_slot VARCHAR(255),
    road_slot_name VARCHAR(255),
    sync_flag INT,
    weight VARCHAR(255),
    length VARCHAR(255),
    width VARCHAR(255),
    height VARCHAR(255),
    volume VARCHAR(255),
    server_slots_type VARCHAR(255),
    worker_no VARCHAR(255),
    record_time DATETIME,
    area VARCHAR(255),
    img_uuid VARCHAR(255),
    expired_flag INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_off_info_report (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    sorter_id VARCHAR(255),
    server_slots VARCHAR(255),
    dropped_slot INT,
    box_code VARCHAR(255),
    obr_no INT,
    error_code_svr INT,
    error_code_plc INT,
    scanned_time DATETIME,
    packet_off_time DATETIME,
    road_slot VARCHAR(255),
    road_slot_name VARCHAR(255),
    expired_flag INT,
    record_time DATETIME,
    area VARCHAR(255),
    img_uuid VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_off_info_sync (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    barcode_list VARCHAR(255),
    sorter_id VARCHAR(255),
    car_id INT,
    plc_id VARCHAR(255),
    server_slots VARCHAR(255),
    dropped_slot INT,
    sorting_id VARCHAR(255),
    box_code VARCHAR(255),
    turn_number INT,
    obr_no INT,
    error_code_svr INT,
    error_code_plc INT,
    packet_scan_time DATETIME,
    packet_on_time DATETIME,
    packet_off_time DATETIME,
    upload_flag INT,
    upload_num INT,
    slot_district INT,
    road_slot VARCHAR(255),
    road_slot_name VARCHAR(255),
    sync_flag INT,
    weight VARCHAR(255),
    length VARCHAR(255),
    width VARCHAR(255),
    height VARCHAR(255),
    volume VARCHAR(255),
    server_slots_type VARCHAR(255),
    worker_no VARCHAR(255),
    record_time DATETIME,
    area VARCHAR(255),
    img_uuid VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_on_info (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    sorter_id INT,
    sorter_mode VARCHAR(255),
    car_id INT,
    plc_id VARCHAR(255),
    weight VARCHAR(255),
    scan_mode VARCHAR(255),
    scan_type VARCHAR(255),
    packet_on_time DATETIME,
    record_time DATETIME,
    area VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_packet_scan_info (
    id BIGINT NOT NULL AUTO_INCREMENT,
    barcode VARCHAR(255),
    sorter_id VARCHAR(255),
    sorter_mode VARCHAR(255),
    plc_id VARCHAR(255),
    scan_mode VARCHAR(255),
    scan_type VARCHAR(255),
    worker_no VARCHAR(255),
    scan_time DATETIME,
    record_time DATETIME,
    area VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_slot_config (
    id INT NOT NULL AUTO_INCREMENT,
    slot_id VARCHAR(255),
    slot_district INT,
    slot_whether_upload INT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_slot_pack_info (
    id VARCHAR(255) NOT NULL,
    slot_id VARCHAR(255),
    box_code VARCHAR(255),
    box_type VARCHAR(255),
    create_time VARCHAR(255),
    mail_count INT,
    upload_flag INT,
    upload_num INT,
    plan_id VARCHAR(255),
    print_flag INT,
    sync_flag INT,
    road_slot VARCHAR(255),
    duration BIGINT,
    record_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_sorter_config (
    id INT NOT NULL AUTO_INCREMENT,
    sorter_id VARCHAR(255),
    sorter_name VARCHAR(255),
    packet INT,
    upload INT,
    no_upload_error VARCHAR(255),
    auto_sj INT,
    client_sorter_id VARCHAR(255),
    area VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_trash_slots (
    id INT NOT NULL AUTO_INCREMENT,
    slot_id INT,
    type_id INT,
    sorter_id VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_trash_type (
    id INT NOT NULL AUTO_INCREMENT,
    exception_code INT,
    exception_desc VARCHAR(255),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS tt_version_info (
    id INT NOT NULL AUTO_INCREMENT,
    PRIMARY KEY (id)
);
