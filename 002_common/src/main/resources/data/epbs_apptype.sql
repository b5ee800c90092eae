-- The app type of the epbs app itself. Run once when the database is created.
insert into t_epbs_apptype (fid, fnumber, fname) values (10, 'epbs', '企业绩效云基础服务');
