-- Tables that the project's raw SQL touches, in the stand-in's in-memory database.
create table t_im_invdbparam (fid bigint, forgid bigint, fkey varchar(100), fvalue varchar(255));
create table t_im_audittimerecord (fid bigint primary key, fbillid bigint, fentitynum varchar(100), ftraceid varchar(100), faudittime timestamp);
create table t_im_tailadjust_setting (fid bigint primary key, fcommonmapid bigint, fmodifytime timestamp, fmodifier bigint, fopnum varchar(100));
create table t_im_mreqoutbill_lk (fid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint);
create table t_im_mdc_probill_lk (fid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint);
create table t_im_mreqoutbillentry_lk (fentryid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint);
create table t_im_mdc_probillentry_lk (fentryid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint);
create table t_im_mreqoutbill_tc (fid bigint, ftbillid bigint, fttableid bigint, ftid bigint, fsbillid bigint, fstableid bigint, fsid bigint);
create table t_im_mdc_probill_tc (fid bigint, ftbillid bigint, fttableid bigint, ftid bigint, fsbillid bigint, fstableid bigint, fsid bigint);
create table t_im_mreqoutbill_wb (fid bigint, fentryid bigint, fseq int, fruleverid bigint, fruleitemid bigint, foperate varchar(50), fstableid bigint, fsid bigint, fsbillid bigint, fwritevalue decimal(23, 10));
create table t_im_mdc_probill_wb (fid bigint, fentryid bigint, fseq int, fruleverid bigint, fruleitemid bigint, foperate varchar(50), fstableid bigint, fsid bigint, fsbillid bigint, fwritevalue decimal(23, 10));
