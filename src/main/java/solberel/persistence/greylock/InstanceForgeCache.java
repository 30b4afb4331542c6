/*
 * Holds an InstanceForge together with its CFODBMetaData so both can be stored and fetched as one
 * value; the constructor sets both through the protected setters, which can later replace either.
 */
package solberel.persistence.greylock;

/**
 * Wrapper for an instance forge and its CFODBMetaData object.
 */
class InstanceForgeCache extends BaseDB {

    InstanceForge _iForge;
    CFODBMetaData _metaData;

    InstanceForgeCache(InstanceForge forge, CFODBMetaData md) {
        setInstanceForge(forge);
        setCFODBMetaData(md);
    }

    protected void setInstanceForge(InstanceForge forge) {
        _iForge = forge;
    }

    protected void setCFODBMetaData(CFODBMetaData md) {
        _metaData = md;
    }

    protected InstanceForge getInstanceForge() {
        return _iForge;
    }

    protected CFODBMetaData getCFODBMetaData() {
        return _metaData;
    }

}
