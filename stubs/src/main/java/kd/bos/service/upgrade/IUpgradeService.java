/*
 * Stand-in for the host platform's upgrade-service interface: the host calls an upgrade service
 * around the SQL scripts of a new version; here the launcher's "call" runs it.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
