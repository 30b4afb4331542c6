/*
 * Converts policy metadata read from XML into runtime policy configurations.
 * createPolicyFromMetaData walks each policy statement and turns its permission metadata into a
 * java.security.Permission through createPermisssionFromMetaData. It records that permission once
 * per identity name, as a grant or a revoke, and then adds the unchecked permissions. Each
 * permission is built reflectively from a class name, a permission name and a comma-joined action
 * list.
 */
package jrun.security.authorization;

import java.lang.reflect.Constructor;
import java.security.BasicPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;

import jrun.security.JRunSecurityException;
import jrun.security.authorization.metadata.PermissionMetaData;
import jrun.security.authorization.metadata.PolicyMetaData;
import jrun.security.authorization.metadata.PolicyStatementMetaData;
import jrun.security.authorization.metadata.SecurityIdentityMetaData;
import jrun.security.authorization.spi.PolicyConfigurationItfc;

import solberel.util.RB;

public class JRunPolicyConfigurationHelper
{
    /**
     * Used when the permission metadata names no class.
     */
    public static final String DEFAULT_PERMISSION_CLASS = "jrun.security.authorization.JRunSecurityPermission";

    public static PolicyConfigurationItfc createPolicyFromMetaData(PolicyMetaData policyMetaData)
            throws JRunSecurityException
    {
        JRunPolicyConfiguration _pcfg = new JRunPolicyConfiguration(policyMetaData.getPolicyId(), policyMetaData.getPolicyScope());

        Iterator _iter = policyMetaData.getPolicyStatements();
        while (_iter.hasNext()) {
            PolicyStatementMetaData _pstmt = (PolicyStatementMetaData)_iter.next();
            if (_pstmt != null) {
                boolean _grant = true;

                // Only "revoke", compared ignoring case, denies; any other statement type is
                // treated as a grant.
                if (_pstmt.getStatementType().equalsIgnoreCase("revoke")) {
                    _grant = false;
                }

                PermissionMetaData _perm = _pstmt.getPermissionMetaData();
                // One Permission instance is built per statement and shared by every identity it
                // is recorded for.
                Permission _securityPermission = createPermisssionFromMetaData(_perm);

                Iterator _iter2 = _pstmt.getSecurityIdentities();
                while (_iter2.hasNext()) {
                    SecurityIdentityMetaData _siMetaData = (SecurityIdentityMetaData)_iter2.next();
                    ArrayList _identities = (ArrayList)_siMetaData.getIdentityNames();
                    int _type = _siMetaData.getType();
                    for (int i = 0; i < _identities.size(); i++) {
                        // Each name is added separately with its identity's type; for example, two
                        // identities with three names each give six calls.
                        _pcfg.addPolicyStatement((String)_identities.get(i), _type, _securityPermission, _grant);
                    }
                }

            }

        }

        _iter = policyMetaData.getUncheckedPermissions();
        // A null iterator means the policy has no unchecked permissions.
        if (_iter != null) {
            while (_iter.hasNext()) {
                PermissionMetaData _perm = (PermissionMetaData)_iter.next();
                Permission _uncheckedPermission = createPermisssionFromMetaData(_perm);
                _pcfg.addToUncheckedPolicy(_uncheckedPermission);
            }
        }

        return _pcfg;
    }

    public static synchronized PolicyMetaData createPolicyMetaData(PolicyConfigurationItfc _policy)
    {
        PolicyMetaData _policyMetaData = null;

        return _policyMetaData;
    }

    public static Permission createPermisssionFromMetaData(PermissionMetaData pMetaData)
            throws JRunSecurityException
    {
        Permission _permission = null;

        ((PolicyMetaData)pMetaData.getParent().getParent()).getPolicyId();
        String _className = pMetaData.getPermissionClass();
        String _name = pMetaData.getPermissionName();

        // JNDI names lose their "java:" or "jrun:" prefix
        if ((_className != null) &&
                (_className.equalsIgnoreCase(JNDIPermission.class.getName())) && (_name != null) &&
                ((_name.startsWith("java:")) ||
                (_name.startsWith("JAVA:")) ||
                (_name.startsWith("jrun:")) ||
                (_name.startsWith("JRUN:")))) {
            // Both prefixes are five characters, so "java:comp/env/jdbc" becomes "comp/env/jdbc".
            // Only all-lower or all-upper prefixes match, so "Java:x" keeps its prefix.
            _name = _name.substring(5, _name.length());
        }

        ArrayList _al = (ArrayList)pMetaData.getActions();
        // Actions are joined with commas and no spaces: ["read", "write"] gives "read,write", and
        // an empty list gives "".
        String _actions = "";
        for (int i = 0; i < _al.size(); i++) {
            if (i > 0)
                _actions = _actions + ",";
            _actions = _actions + (String)_al.get(i);
        }

        if (_className == null) {
            _className = DEFAULT_PERMISSION_CLASS;
        }

        try {
            // Class.forName resolves the class through this class's own loader.
            Class _class = Class.forName(_className);
            // Only Permission subclasses are instantiated, and each needs a public
            // (String name, String actions) constructor.
            if (Permission.class.isAssignableFrom(_class)) {
                Class[] _types = new Class[2];
                _types[0] = String.class;
                _types[1] = String.class;
                Object[] _params = new Object[2];
                _params[0] = _name;
                _params[1] = _actions;

                // getConstructor finds only public constructors; if none fits, the
                // NoSuchMethodException is rewrapped below.
                Constructor _c = _class.getConstructor(_types);

                Permission _p = (Permission)_c.newInstance(_params);
                _permission = _p;

            } else if ((!BasicPermission.class.isAssignableFrom(_class)) && (!Permission.class.isAssignableFrom(_class)))
            {
                // Reached for any class that is not a Permission. This exception is itself caught
                // below and rewrapped as a creation failure.
                throw new JRunSecurityException(RB.getString(JRunPolicyConfigurationHelper.class, "JRunPolicyConfigurationHelper.InvalidPermissionClass", _className));
            }
        }
        catch (Exception e)
        {
            // Every failure, from class lookup through construction, becomes a
            // JRunSecurityException carrying the cause's message.
            throw new JRunSecurityException(RB.getString(JRunPolicyConfigurationHelper.class, "JRunPolicyConfigurationHelper.PermissionCreationFailure", e.getMessage()));
        }

        return _permission;
    }
}
