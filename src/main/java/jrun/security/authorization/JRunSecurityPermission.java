/*
 * Represents a named permission with a list of actions, scoped to a policy context id, whose name
 * may carry "*" wildcards at either end. The constructors split the actions and classify the
 * name's wildcard form once. implies then checks the context id, matches names through
 * impliesName, and requires every requested action to appear among this permission's own. equals
 * and hashCode both rely on the context id, the name and the joined actions.
 */
package jrun.security.authorization;

import java.io.Serializable;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class JRunSecurityPermission extends Permission
        implements Serializable
{
    /**
     * Never null after construction: an absent or empty action string yields an empty array.
     */
    String[] m_actions = null;
    String m_policyContextId = null;
    /**
     * These derived wildcard fields are transient, so they are not serialized and are set only by
     * the constructors.
     */
    transient int m_wcType;
    transient String m_wcPath;

    public JRunSecurityPermission(String name, String actions)
    {
        super(name);
        init(name, actions);
    }

    public JRunSecurityPermission(String name, String[] actions)
    {
        super(name);
        // The array is kept as given. Passing null actions to init leaves it in place, or replaces
        // a null array with an empty one.
        this.m_actions = actions;

        init(name, null);
    }

    private void init(String name, String actions)
    {
        initWildCard(name);
        initActions(actions);
    }

    // wildcard types: 0 none, 1 leading "*", 2 trailing "*", 3 "*" alone, 4 leading and trailing "*"
    private void initWildCard(String name)
    {
        // A null name leaves the defaults: type 0 and a null path.
        if (name != null)
            if (name.equals("*")) {
                // The check for "*" comes first, so that name gets type 3 with an empty path
                // rather than type 4.
                this.m_wcType = 3;
                this.m_wcPath = "";
            } else if (name.startsWith("*")) {
                if (name.endsWith("*")) {
                    this.m_wcType = 4;
                    // For example, "*admin*" gives the path "admin", and "**" gives an empty path.
                    this.m_wcPath = name.substring(1, name.length() - 1);
                } else {
                    this.m_wcType = 1;
                    this.m_wcPath = name.substring(1);
                }
            } else if (name.endsWith("*")) {
                this.m_wcType = 2;
                this.m_wcPath = name.substring(0, name.length() - 1);
            } else {
                this.m_wcType = 0;
                this.m_wcPath = null;
            }
    }

    private void initActions(String acts)
    {
        if ((acts != null) && (!acts.equals(""))) {
            // Splits on commas and trims each token, so "read, write" gives ["read", "write"];
            // StringTokenizer skips empty tokens between adjacent commas.
            StringTokenizer _st = new StringTokenizer(acts, ",", false);
            ArrayList _list = new ArrayList();
            while (_st.hasMoreTokens()) {
                String _act = _st.nextToken();
                _list.add(_act.trim());
            }

            this.m_actions = new String[_list.size()];
            _list.toArray(this.m_actions);
        }
        else if (this.m_actions == null) {
            this.m_actions = new String[0];
        }
    }

    public int getWildCardType()
    {
        return this.m_wcType;
    }

    public String getWildCardPath()
    {
        return this.m_wcPath;
    }

    public String getPolicyContextId()
    {
        if (this.m_policyContextId == null) {
            // Defaults lazily when no context id was set, so such permissions compare within the
            // global policy.
            this.m_policyContextId = "JRUN_GLOBAL_POLICY";
        }
        return this.m_policyContextId;
    }

    public String[] getActionsArray()
    {
        return this.m_actions;
    }

    @Override
    public String getActions()
    {
        // Joined without spaces, so actions parsed from "read, write" come back as "read,write".
        String _acts = "";
        if (this.m_actions != null) {
            for (int i = 0; i < this.m_actions.length; i++) {
                if (i > 0)
                    _acts = _acts + ",";
                _acts = _acts + this.m_actions[i];
            }
        }
        return _acts;
    }

    @Override
    public int hashCode()
    {
        // Concatenates without separators the same fields that equals compares.
        String _hashCodeStr = getPolicyContextId() + getName() + getActions();
        int _hashCode = _hashCodeStr.hashCode();

        return _hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean _retVal = false;
        if (this == obj) {
            _retVal = true;
        } else if ((obj != null) && (obj.getClass().equals(getClass()))) {
            JRunSecurityPermission _jRSP = (JRunSecurityPermission)obj;
            // Equal when the class, context id, name and joined actions all match, as hashCode() uses.
            if (getPolicyContextId().equals(_jRSP.getPolicyContextId()) &&
                    ((getName() == null) ? (_jRSP.getName() == null) : getName().equals(_jRSP.getName())) &&
                    getActions().equals(_jRSP.getActions())) {
                _retVal = true;
            }

        }

        return _retVal;
    }

    /**
     * A wildcard name implies a plain name only when that name is strictly longer than the
     * wildcard path. Between two wildcards, the types must match, unless this one is type 4, which
     * implies any wildcard whose path contains its own.
     */
    public boolean impliesName(JRunSecurityPermission p)
    {
        boolean _retVal = false;

        int _wcType = p.getWildCardType();

        // Two plain names must match exactly.
        if ((this.m_wcType == 0) && (_wcType == 0) && (
                (getName().equals(p.getName())))) {
            _retVal = true;
        }

        // A plain name never implies a wildcard name; only a wildcard on this side can match.
        if ((this.m_wcType > 0) && (_wcType == 0)) {
            String _name = p.getName();

            switch (this.m_wcType) {
                case 1:
                    // For example, "*.jsp" has the path ".jsp" and implies "index.jsp", but not
                    // ".jsp" itself.
                    if ((_name.length() > this.m_wcPath.length()) && (_name.endsWith(this.m_wcPath)))
                        _retVal = true;
                    break;
                case 2:
                    if ((_name.length() > this.m_wcPath.length()) && (_name.startsWith(this.m_wcPath)))
                        _retVal = true;
                    break;
                case 3:
                    // Type 3 has an empty path, so "*" implies any non-empty plain name.
                    if ((_name.length() > this.m_wcPath.length()) && (_name.indexOf(this.m_wcPath) > -1))
                        _retVal = true;
                    break;
                case 4:
                    // Type 4 accepts a plain name that contains its path.
                    if ((_name.length() > this.m_wcPath.length()) && (_name.indexOf(this.m_wcPath) > -1))
                        _retVal = true;
                    break;
            }
        }
        else if ((this.m_wcType > 0) && (_wcType > 0)) {
            if (this.m_wcType == _wcType) {
                String _path = p.getWildCardPath();
                switch (this.m_wcType) {
                    case 1:
                        if (_path.endsWith(this.m_wcPath)) {
                            _retVal = true;
                        }
                        break;
                    case 2:
                        if (_path.startsWith(this.m_wcPath)) {
                            _retVal = true;
                        }
                        break;
                    case 3:
                        if (_path.indexOf(this.m_wcPath) > -1) {
                            _retVal = true;
                        }
                        break;
                    case 4:
                        if (_path.indexOf(this.m_wcPath) > -1) {
                            _retVal = true;
                        }
                        break;
                }
            } else if ((this.m_wcType == 4) && (p.getWildCardPath().indexOf(this.m_wcPath) > -1)) {
                _retVal = true;
            }

        }

        return _retVal;
    }

    @Override
    public boolean implies(Permission permission)
    {
        // Starts true so the action loop can clear it; when the requested action array is empty
        // the result stays true.
        boolean _retVal = true;
        // Only instances of exactly this class can be implied; a subclass fails the class check.
        if ((permission != null) && (permission.getClass().equals(getClass()))) {
            JRunSecurityPermission _jRSP = (JRunSecurityPermission)permission;
            if ((getPolicyContextId().equals(_jRSP.getPolicyContextId())) &&
                    (impliesName(_jRSP))) {
                String[] _actions = _jRSP.getActionsArray();
                List _lst = Arrays.asList(this.m_actions);
                // Each requested action must appear exactly, case included, in this permission's
                // actions; "read,write" implies "read" but not "read,delete".
                for (int i = 0; (i < _actions.length) && (_retVal); i++)
                    if (!_lst.contains(_actions[i]))
                        _retVal = false;
            }
            else {
                _retVal = false;
            }
        }
        else {
            _retVal = false;
        }
        return _retVal;
    }
}
