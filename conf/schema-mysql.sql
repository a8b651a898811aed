-- MariaDB tables the jobs need (database `test` on this machine).

-- issue 2: the application's own user (the settings need a non-empty password)
CREATE USER IF NOT EXISTS 'nprep'@'%' IDENTIFIED BY 'nprep';
CREATE USER IF NOT EXISTS 'nprep'@'localhost' IDENTIFIED BY 'nprep';
GRANT ALL PRIVILEGES ON test.* TO 'nprep'@'%';
GRANT ALL PRIVILEGES ON test.* TO 'nprep'@'localhost';

-- issue 2: idempotency check and the RunTest step's locked-write-to-DB action
CREATE TABLE IF NOT EXISTS idempotent (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  instance_id VARCHAR(64) NOT NULL,
  UNIQUE KEY uq_idempotent_instance (instance_id)
);
CREATE TABLE IF NOT EXISTS test_actions (
  id INT AUTO_INCREMENT PRIMARY KEY,
  processed_count INT NOT NULL DEFAULT 0
);
INSERT INTO test_actions (id, processed_count) SELECT 1, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM test_actions);

-- issue 5: web log downloads (InfyWeblogToDBStep loads them, deduplicated on the unique `hash`; the
-- DemandBase lookup and Omniture upload steps update the columns after visitor_id)
CREATE TABLE IF NOT EXISTS direct_download_logs (
  `id` INT(11) NOT NULL AUTO_INCREMENT,
  `date` DATE NOT NULL,
  `time` TIME NOT NULL,
  `cs_ip` VARCHAR(16) NOT NULL,
  `cs_method` VARCHAR(10) NOT NULL,
  `cs_uri` TEXT NOT NULL,
  `sc_status` INT(11) NOT NULL,
  `sc_bytes` INT(11) NOT NULL,
  `time_taken` INT(11) NOT NULL,
  `cs_referrer` TEXT NOT NULL,
  `cs_user_agent` TEXT NOT NULL,
  `cs_cookie` TEXT NOT NULL,
  `visitor_id` VARCHAR(100) DEFAULT NULL,
  `hash` CHAR(32) NOT NULL,
  `company_name_info` TEXT DEFAULT NULL,
  `company_segment_info` TEXT DEFAULT NULL,
  `isp` TEXT DEFAULT NULL,
  `demandbase_data_dump` MEDIUMTEXT DEFAULT NULL,
  `demandbase_lookup_timestamp` DATETIME DEFAULT NULL,
  `demandbase_lookup_status` BOOLEAN NOT NULL DEFAULT FALSE,
  `demandbase_lookup_error` BOOLEAN NOT NULL DEFAULT FALSE,
  `adobe_lock_for_upload` BOOLEAN NOT NULL DEFAULT FALSE,
  `adobe_cloud_upload_status` BOOLEAN NOT NULL DEFAULT FALSE,
  `adobe_cloud_upload_timestamp` DATETIME DEFAULT NULL,
  `job_name` VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uq_direct_download_logs_hash` (`hash`)
) ENGINE=INNODB DEFAULT CHARSET=utf8;
