-- Preset system parameters of the epbs app and the parameter-tree nodes they hang on.
-- Run once when the database is created; values are the plain defaults (model 0 = shared value).
insert into t_epbs_paramsettree (fid, fnumber, fname, fparentid, flongnumber, fappnum, fdseq) values
 (100, 'root', '全部', 0, 'root', 'epbs', 0),
 (110, 'epbs_olaplog', 'OLAP日志', 100, 'epbs_olaplog', 'epbs', 1);
insert into t_epbs_paramsettree_l (fpkid, fid, flocaleid, fname) values
 ('100', 100, 'zh_CN', '全部'),
 ('110', 110, 'zh_CN', 'OLAP日志');
insert into t_epbs_preset_param (fid, fnumber, fname, fdesc, ftype, fformtype, fform, fdefaultparams, fisshow, fissys, fisolate) values
 (101, 'POlapLogSize', 'OLAP留痕日志查询条数', 'OLAP留痕日志每次向OLAP查询的记录条数', '3', '0', null, '1000', '1', '1', '0'),
 (102, 'POlapLogPageSize', 'OLAP留痕日志每页条数', 'OLAP留痕日志查询结果每页列出的记录条数', '3', '0', null, '100', '1', '1', '0'),
 (103, 'POlapLogMaxQueryCount', 'OLAP留痕日志成员组合上限', '查询的成员组合数超过此值时先提示确认', '3', '0', null, '100', '1', '1', '0'),
 (104, 'P004', '开启OLAP追溯日志', '值为1时记录OLAP追溯日志', '1', '0', null, '0', '1', '1', '0'),
 (105, 'EPM001', '审计日志', '按模型开启或关闭审计日志', '4', '2', 'epbs_paramset_datalog', '{"opendatalog":false}', '1', '1', '1');
insert into t_epbs_preset_param_l (fpkid, fid, flocaleid, fname, fdesc) values
 ('101', 101, 'zh_CN', 'OLAP留痕日志查询条数', 'OLAP留痕日志每次向OLAP查询的记录条数'),
 ('102', 102, 'zh_CN', 'OLAP留痕日志每页条数', 'OLAP留痕日志查询结果每页列出的记录条数'),
 ('103', 103, 'zh_CN', 'OLAP留痕日志成员组合上限', '查询的成员组合数超过此值时先提示确认'),
 ('104', 104, 'zh_CN', '开启OLAP追溯日志', '值为1时记录OLAP追溯日志'),
 ('105', 105, 'zh_CN', '审计日志', '按模型开启或关闭审计日志');
insert into t_epbs_param_set (fid, fentryid, fseq, fmodelid, fparams) values
 (101, 1010, 0, 0, '1000'),
 (102, 1020, 0, 0, '100'),
 (103, 1030, 0, 0, '100'),
 (104, 1040, 0, 0, '0'),
 (105, 1050, 0, 0, '{"opendatalog":false}');
insert into t_epbs_preset_param_nodeids (fpkid, fid, fbasedataid) values
 (1011, 101, 110),
 (1021, 102, 110),
 (1031, 103, 110),
 (1041, 104, 110),
 (1051, 105, 110);
