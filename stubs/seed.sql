-- Stand-in seed data: what a real reporting server would already hold. Read once by the host
-- stand-in (quararix.framework.Host) on a new repository, after the module's upgrade chain.
-- Users (the report server stand-in logs in against t_user).
insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc) values('ADMIN', 'admin', 'Administrator', 'admin', 'Administrator');
insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc) values('ALICE', 'alice', 'Alice', 'alice', 'Report user');
-- Mail settings (a local SMTP server, for example GreenMail on port 25: the script components send to that port alone).
insert into t_systemconfig(c_key, c_value) values('EMAIL_SMTP_SERVER', 'localhost');
insert into t_systemconfig(c_key, c_value) values('EMAIL_SMTP_PORT', '25');
insert into t_systemconfig(c_key, c_value) values('EMAIL_USER_ADDRESS', 'scheduler@localhost');
insert into t_systemconfig(c_key, c_value) values('EMAIL_USER_NAME', 'scheduler@localhost');
insert into t_systemconfig(c_key, c_value) values('EMAIL_USER_PASSWORD', '');
insert into t_systemconfig(c_key, c_value) values('EMAIL_SSL_ENABLED', 'false');
insert into t_systemconfig(c_key, c_value) values('EMAIL_TLS_ENABLED', 'false');
-- Data the reports query.
create table t_sales (c_region varchar(20), c_product varchar(50), c_amount integer);
insert into t_sales values('N', 'Apples', 120);
insert into t_sales values('N', 'Pears', 80);
insert into t_sales values('S', 'Apples', 200);
insert into t_sales values('S', 'Plums', 45);
insert into t_sales values('S', 'Pears', 60);
-- Reports, pages and dashboards of the report server stand-in, in the folder REPORTS.
insert into t_restree(c_resid, c_resname, c_resalias, c_restype, c_order) values('REPORTS', 'REPORTS', 'Reports', 'DEFAULT_TREENODE', 10);
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('SALES', 'sales', 'Sales', 'REPORTS', 'SIMPLE_REPORT', 1,
'{"sql":"select c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_region = ? order by c_product","params":[{"id":"region","name":"region","alias":"Region","default":"N","standby":[{"value":"N","name":"North"},{"value":"S","name":"South"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('FREE', 'freesales', 'Free sales', 'REPORTS', 'FREE_REPORT', 2,
'{"sql":"select c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_region = ? order by c_product","params":[{"id":"region","name":"region","alias":"Region","default":"S","standby":[{"value":"N","name":"North"},{"value":"S","name":"South"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('METRIC', 'metricsales', 'Metric sales', 'REPORTS', 'METRIC_REPORT', 3,
'{"sql":"select c_region as REGION, sum(c_amount) as TOTAL from t_sales where c_amount >= ? group by c_region order by c_region","params":[{"id":"min","name":"min","alias":"Minimum","default":"0","standby":[{"value":"0","name":"All"},{"value":"100","name":"100 and more"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('OLAP', 'olapsales', 'Sales analysis', 'REPORTS', 'OLAP_REPORT', 4,
'{"sql":"select c_region as REGION, c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_product = ? order by c_region","params":[{"id":"product","name":"product","alias":"Product","default":"Apples","standby":[{"value":"Apples","name":"Apples"},{"value":"Pears","name":"Pears"},{"value":"Plums","name":"Plums"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('DASH', 'dashsales', 'Sales dashboard', 'REPORTS', 'Dashboard', 5,
'{"sql":"select c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_region = ? order by c_product","params":[{"id":"region","name":"region","alias":"Region","default":"N","standby":[{"value":"N","name":"North"},{"value":"S","name":"South"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('MAP', 'mapsales', 'Sales map', 'REPORTS', 'DashboardMap', 6,
'{"sql":"select c_region as REGION, sum(c_amount) as TOTAL from t_sales where c_amount >= ? group by c_region order by c_region","params":[{"id":"min","name":"min","alias":"Minimum","default":"0","standby":[{"value":"0","name":"All"},{"value":"100","name":"100 and more"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('SS', 'sssales', 'Sales sheet', 'REPORTS', 'SPREADSHEET_REPORT', 7,
'{"sql":"select c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_region = ? order by c_product","params":[{"id":"sheet.region","name":"region","alias":"Region","default":"S","standby":[{"value":"N","name":"North"},{"value":"S","name":"South"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('PAGE1', 'page1', 'Sales page', 'REPORTS', 'PAGE', 8,
'{"sql":"select c_product as PRODUCT, c_amount as AMOUNT from t_sales where c_region = ? order by c_product","params":[{"id":"region","name":"region","alias":"Region","default":"N","standby":[{"value":"N","name":"North"},{"value":"S","name":"South"}]}]}');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('PAGE2', 'page2', 'Totals page', 'REPORTS', 'PAGE', 9,
'{"sql":"select c_region as REGION, sum(c_amount) as TOTAL from t_sales group by c_region order by c_region","params":[]}');
-- Temporary tables of the data services (fill-data tasks): each is filled with what its SQL gives.
create table t_temptable (c_id varchar(255) primary key, c_name varchar(255), c_restype varchar(50), c_sql varchar(4000));
create table t_tmp_totals (c_region varchar(20), c_total integer);
create table t_tmp_big (c_product varchar(50), c_amount integer);
insert into t_temptable values('TOTALS', 't_tmp_totals', 'UNION_DATA', 'select c_region, sum(c_amount) from t_sales group by c_region');
insert into t_temptable values('BIG', 't_tmp_big', 'COMBINED_QUERY', 'select c_product, c_amount from t_sales where c_amount >= 100');
insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_define) values('TOTALS', 'totals', 'Region totals', 'REPORTS', 'SIMPLE_REPORT', 10,
'{"sql":"select c_region as REGION, c_total as TOTAL from t_tmp_totals order by c_region","params":[]}');
