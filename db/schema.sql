-- Tables of the task daemon in the database taskd: the queue storage and the three info tables.

CREATE TABLE IF NOT EXISTS taskd_queue (
    queue VARCHAR(16) NOT NULL,
    name VARCHAR(255) NOT NULL,
    content MEDIUMTEXT,
    script VARCHAR(255),
    study_uid VARCHAR(255),
    peer VARCHAR(255),
    PRIMARY KEY (queue, name)
);

CREATE TABLE IF NOT EXISTS taskd_tasks (
    queue VARCHAR(255) NULL,
    task_date VARCHAR(8) NULL,
    task_time VARCHAR(6) NULL,
    rel_priority VARCHAR(255) NULL,
    user_name VARCHAR(255) NULL,
    job_name VARCHAR(255) NULL,
    study VARCHAR(255) NULL,
    peer VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS taskd_jobs (
    queue VARCHAR(255) NULL,
    task_date VARCHAR(8) NULL,
    task_time VARCHAR(6) NULL,
    rel_priority VARCHAR(255) NULL,
    user_name VARCHAR(255) NULL,
    job_name VARCHAR(255) NULL,
    study VARCHAR(255) NULL,
    study_count VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS taskd_subjobs (
    queue VARCHAR(255) NULL,
    task_date VARCHAR(8) NULL,
    task_time VARCHAR(6) NULL,
    rel_priority VARCHAR(255) NULL,
    user_name VARCHAR(255) NULL,
    job_name VARCHAR(255) NULL,
    study VARCHAR(255) NULL,
    study_count VARCHAR(255) NULL
);
