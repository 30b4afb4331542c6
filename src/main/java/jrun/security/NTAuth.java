package jrun.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the native windowslogin library: each public check turns a native status code into a
 * boolean true or a thrown Exception, so callers never see false.
 */
public class NTAuth {

    /**
     * The domain of this NTAuth, given to its constructor.
     */
    String NTdomain;
    static String NTuser;
    static String NTpassword;

    /**
     * These codes are instance constants, not static, yet are still usable as switch case labels
     * because they are final and initialized with constants.
     */
    final int NERR_BadUsername       = 2202;
    final int NERR_DCNotFound        = 2453;
    final int NERR_GroupNotFound     = 2220;

    static {
        // Runs once when the class loads; if the library is missing, class initialization fails
        // and no NTAuth can be created.
        System.loadLibrary("windowslogin");
    }

    /** Constructs a NTAuth object
     * @param NTDataSrcName String - the NT domain name
     */
    public NTAuth(String NTDataSrcName){

        this.NTdomain = NTDataSrcName;
    }

    /** return true if a username is successfully located in the Windows NT domain
     * @param userName String
     * @return boolean
     * @throws Exception
     */
    public boolean IsUserInDirectory(String userName) throws Exception{

        // A native status of 0 means found; any other code is mapped to a specific message or a
        // generic one naming the user.
        int errCode = fnNetUserGetInfo(NTdomain, userName);

        if (errCode == 0)
            return true;
        else {
           // This Exception is built and discarded without being thrown; only the exceptions in
           // the switch reach the caller.
           new Exception("Error in NTAuth.IsUserInDirectory()");
            switch (errCode) {
                case NERR_BadUsername:
                    throw new Exception("The user name or group name parameter is invalid");
                case NERR_DCNotFound:
                    throw new Exception("Could not find domain controller for this domain");
                default:
                    throw new Exception("Error in finding user name: " + userName + " in the Windows domain");
            }

        }
    }

    /** returns true if the user is a member of the group in the Windows NT domain.
     * @param userName String
     * @param groupName String
     * @return boolean <code>true</code> if user is in group, otherwise an Exception is thrown
     * @throws Exception
     */
    public boolean IsUserInGroup(String userName, String groupName) throws Exception {

        // Goes through the wrapper, which ignores its domain argument and passes this object's
        // domain to the native call.
        int errCode = NetGroupGetUsers(NTdomain, userName, groupName);

        if (errCode == 0)
            return true;
        else {
           new Exception("Error in NTAuth.IsUserInGroup()");
            switch (errCode) {
                case NERR_BadUsername:
                    throw new Exception("The user name or group name parameter is invalid");
                case NERR_GroupNotFound:
                    throw new Exception("The group name could not be found.");
                case NERR_DCNotFound:
                    throw new Exception("Could not find domain controller for this domain");
                default:
                    throw new Exception("[NetGroupGetUsers] Error locating group: " + groupName + " for user:" + userName + " in the Windows domain");
            }

        }
    }

    /** authenticates user/pwd combination
     * @param userName String
     * @param passwd String
     * @return boolean <code>true</code> if auth was ok, otherwise an Exception is thrown
     * @throws Exception
     */
    public boolean AuthenticateUser(String userName, String passwd) throws Exception {

        // Unlike the lookup calls, the native authenticate call signals success with 1 rather than
        // 0, and its argument order puts the domain last.
        int result = fnAAuthNTD(userName, passwd, NTdomain);

        if (result == 1)
            return true;
        else {
            new Exception("Error in NTAuth.AuthenticateUser()");
            throw new Exception("Error authenticating user: " + userName + " in the Windows domain");
        }
    }

    /** returns a List of groups that are assigned to this user
     * @param userName String
     * @return List
     * @throws Exception
     */
    public List GetUserGroups(String userName) throws Exception {

        // A null result from the native call would throw NullPointerException at the length check
        // below rather than the message here.
        String[] grpList = fnNetUserGetGroups(NTdomain, userName);

        // An empty group array is treated as an error, so a user with no groups gets an Exception
        // instead of an empty List.
        if (grpList.length > 0) {
            List tmpList = new ArrayList();
            for (int i = 0; i < grpList.length; i++) {
                tmpList.add(i, grpList[i]);
            }

            return tmpList;

        } else {
            new Exception("Error in NTAuth.GetUserGroups()");
            throw new Exception("[fnNetUserGetGroups] Error in locating groups for user: " + userName);
        }
    }

    /** returns a String Array of Windows NT groups for the user.
     * @param domainName String
     * @param userName String
     * @return String[]
     */
    private native String[] fnNetUserGetGroups(String domainName, String userName);

    /** Returns <code>0</code> if a username is successfully located in the Windows NT domain.
     * @param domainName String
     * @param userName String
     * @return int
     */
    private native int fnNetUserGetInfo(String domainName, String userName);

    /** returns <code>0</code> if the user is a member of the group in a Windows NT domain
     * @param domainName String
     * @param userName String
     * @param groupName String
     * @return int
     */
    private native int fnNetGroupGetUsers(String domainName, String userName, String groupName);

    /** returns <code>1</code> if a <code>user/pwd</code> combo is successful
     * @param userName String
     * @param password String
     * @param domainName String
     * @return int
     */
    private native int fnAAuthNTD(String userName, String password, String domainName);


    /** returns an array of Strings (groups) to which the user belongs
     * @param domainName String
     * @param userName String
     * @return String[]
     */
    private String[] NetUserGetGroups(String domainName, String userName) {

        // The domainName parameter is ignored; this object's NTdomain is used instead.
        return fnNetUserGetGroups(NTdomain, userName);
    }

    /** returns an int
     * @param domainName String
     * @param userName String
     * @return int
     */
    private int NetUserGetInfo(String domainName, String userName) {

        // As with the other wrappers, this object's NTdomain is passed, not the domainName argument.
        return fnNetUserGetInfo(NTdomain, userName);
    }

    /** returns an int
     * @param domainName String
     * @param userName String
     * @param groupName String
     * @return int
     */
    private int NetGroupGetUsers(String domainName, String userName, String groupName) {

        // Passes this object's NTdomain; the domainName argument has no effect.
        return fnNetGroupGetUsers(NTdomain, userName, groupName);
    }

    /** main method: for jdk testing only
     * @param args String[]
     * @throws Exception
     */
    public static void main (String [] args) throws Exception {
        String userName = "testuser";
        String password = "password-here";
        String domain = "testdomain";

        String group = "Domain Users";


        // create the NT Auth object
        NTAuth auth = new NTAuth(domain);

               // now test various native calls.
        if (auth.fnAAuthNTD(userName, password, domain) == 1) {
            // Prints the password in clear text alongside the user name.
            System.out.println(userName + " / " + password + " was authenticated");
        }
        else {
            System.out.println(userName + " / " + password + " was NOT authenticated");
        }

        String[] groups = auth.fnNetUserGetGroups(domain, userName);
        // Checks for null here, unlike GetUserGroups, because the native array is read directly.
        if (groups != null && groups.length > 0) {
            System.out.print("groups for " + userName + " are ");
            for (int i=0; i < groups.length; i++) {
                System.out.print("\"" + groups[i] + "\" ");
            }
            System.out.println("");
        }
        else {
            System.out.println("there are no groups for user " + userName);
        }

        if (auth.fnNetUserGetInfo(domain, userName) == 0) {
            System.out.println(userName + " is in domain " + domain);
        }
        else {
            System.out.println(userName + " is NOT in domain " + domain);
        }

        if (auth.fnNetGroupGetUsers(domain, userName, group) == 0) {
            System.out.println(userName + " is in group " + group);
        }
        else {
            System.out.println(userName + " is NOT in group " + group);
        }
   }
}
