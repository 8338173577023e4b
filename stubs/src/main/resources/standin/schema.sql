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
create table t_bas_billtypeparameter (fid bigint, fformid varchar(100), fbilltypeid bigint, fdata varchar(4000));
create table t_bas_billtype (fid bigint primary key, fnumber varchar(100));
create table t_bd_mtsserviceattribute (fid bigint, fbasedataid bigint);
-- Entry tables of stored bills (SqlStore.ENTRY_TABLES): filled from the store's entry rows for each statement.
create table t_im_purinbillentry_r (fid bigint, fentryid bigint, funverifyqty decimal(23, 10) default 0, fverifyqty decimal(23, 10) default 0, funverifybaseqty decimal(23, 10) default 0, fverifybaseqty decimal(23, 10) default 0, fremainjoinpriceqty decimal(23, 10) default 0, fjoinpriceqty decimal(23, 10) default 0, fremainjoinpricebaseqty decimal(23, 10) default 0, fjoinpricebaseqty decimal(23, 10) default 0);
create table t_im_purrecbillentry_r (fid bigint, fentryid bigint, funverifyqty decimal(23, 10) default 0, fverifyqty decimal(23, 10) default 0, funverifybaseqty decimal(23, 10) default 0, fverifybaseqty decimal(23, 10) default 0, fremainjoinpriceqty decimal(23, 10) default 0, fjoinpriceqty decimal(23, 10) default 0, fremainjoinpricebaseqty decimal(23, 10) default 0, fjoinpricebaseqty decimal(23, 10) default 0);
create table t_im_saloutbillentry_r (fid bigint, fentryid bigint, funverifyqty decimal(23, 10) default 0, fverifyqty decimal(23, 10) default 0, funverifybaseqty decimal(23, 10) default 0, fverifybaseqty decimal(23, 10) default 0, fremainjoinpriceqty decimal(23, 10) default 0, fjoinpriceqty decimal(23, 10) default 0, fremainjoinpricebaseqty decimal(23, 10) default 0, fjoinpricebaseqty decimal(23, 10) default 0);
create table t_pm_purorderbillentry_r (fid bigint, fentryid bigint, fpayablepriceqty decimal(23, 10) default 0, fpayablebaseqty decimal(23, 10) default 0, fpayableamount decimal(23, 10) default 0);
create table t_conm_purcontractentry_r (fid bigint, fentryid bigint, fpayablepriceqty decimal(23, 10) default 0, fpayablebaseqty decimal(23, 10) default 0, fpayableamount decimal(23, 10) default 0);
create table t_sm_salorderentry_r (fid bigint, fentryid bigint, fconfirmqty decimal(23, 10) default 0, fconfirmbaseqty decimal(23, 10) default 0, fconfirmamount decimal(23, 10) default 0);
-- Forms of the metadata database.
create table t_meta_mainentityinfo (fid varchar(100), fmodeltype varchar(50), fistemplate char(1));
-- Manufacturing work-order entries, touched by the inbound bill's write-back.
create table t_pom_mftorderentry (fentryid bigint, fid bigint, funit bigint, fbaseunit bigint);
create table t_pom_mftorderentry_e (fentryid bigint);
-- Measurement units' precision (base data), read by the material calculation.
create table t_bd_measureunit (fid bigint, fprecision int, fprecisiontype varchar(10));
-- The orgs that may use each material inventory information (base-data use range).
create table t_bd_materialinvinfo_u (fdataid bigint, fuseorgid bigint);
-- Main tables of stored entities (SqlStore.MAIN_TABLES): made from the store's objects for each statement, written back after it.
-- Inventory-plan init rows, and the MRP preset records that the init scripts of InvPlanConst insert.
create table t_im_invplaninit (fid bigint primary key, forg bigint, finittype varchar(50), finitstatus varchar(1), fmodifierid bigint, fmodifytime timestamp);
create table t_mrp_resourceregister (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus varchar(1), fenable varchar(1), fctrlstrategy varchar(1), fcreateorg bigint, forg bigint, fcreatetime timestamp, fcreator bigint);
create table t_mrp_calplanconfig (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus varchar(1), fenable varchar(1), fctrlstrategy varchar(1), fcreatetime timestamp, fcreateorg bigint, forg bigint, fcreator bigint);
create table t_mrp_businessplan (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus varchar(1), fenable varchar(1), fcellstr varchar(4000), fcreateorg bigint, forg bigint, fctrlstrategy varchar(1), fcreatetime timestamp, fcreator bigint, fmodifytime timestamp, fplanxml varchar(65535), fmodifier bigint);
create table t_mrp_algoregister (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus varchar(1), fenable varchar(1), fcreateorg bigint, forg bigint, fctrlstrategy varchar(1), fcreatetime timestamp, fcreator bigint, fmodifytime timestamp, fmodifier bigint);
create table t_mrp_billfieldtransfer (fid bigint primary key, fnumber varchar(100), fname varchar(255), fstatus varchar(1), fenable varchar(1), fctrlstrategy varchar(1), fcreateorg bigint, forg bigint, fcreatetime timestamp, fcreator bigint);
