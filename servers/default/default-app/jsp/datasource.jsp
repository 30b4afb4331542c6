<%@ page contentType="text/plain" import="java.sql.*, javax.naming.InitialContext, javax.sql.DataSource, javax.transaction.UserTransaction" %><%
    // A page of the data source job: pooled connections of jdbc/samples, and one enlisted in a
    // transaction that is rolled back.
    InitialContext ctx = new InitialContext();
    DataSource ds = (DataSource) ctx.lookup("jdbc/samples");
    Connection con = ds.getConnection();
    try {
        Statement s = con.createStatement();
        s.executeUpdate("create table if not exists visit (n int)");
        PreparedStatement ps = con.prepareStatement("insert into visit values (?)");
        ps.setInt(1, 1);
        ps.executeUpdate();
        ps.close();
    } finally {
        con.close();
    }

    UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
    ut.begin();
    con = ds.getConnection();
    try {
        con.createStatement().executeUpdate("insert into visit values (100)");
    } finally {
        con.close();
    }
    ut.rollback();

    con = ds.getConnection();
    try {
        ResultSet rs = con.createStatement().executeQuery("select count(*), sum(n) from visit");
        rs.next();
        out.println("visits " + rs.getInt(1) + ", sum " + rs.getInt(2));
        out.println("database " + con.getMetaData().getDatabaseProductName());
    } finally {
        con.close();
    }
%>
