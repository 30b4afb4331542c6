package jrun.ejb.ejbql;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;

import solberel.persistence.greylock.Const;
import solberel.persistence.greylock.TypeForge;
import solberel.util.StringUtils;

/**
 *  The Greylock code generator for EJB-QL's.
 *
 *  <p>Can generate and maintain state for a single SELECT-FROM-WHERE statements.</p>
 *
 */
public class GreylockGeneratingVisitor extends GeneratorVisitor implements Const {

   //------------------------------------------------------
   // Members
   //------------------------------------------------------
   /**
    *  The query this visitor is generating code for.
    */
   private EjbQLQuery query_;

   /**
    *  The buffer that code is currently being generated into.
    */
   private StringBuffer sqlString_;

   /**
    *  Generated code for the SELECT statement.
    */
   private StringBuffer selectString_;

   /**
    *  Generated code for the FROM parts of the SELECT statement.
    */
   private StringBuffer fromString_;

   /**
    *  The WHERE portions of the code.
    */
   private StringBuffer whereString_;

   /**
    *  Conditions that are derived for Greylock to do the job right.
    */
   private StringBuffer derivedConditionsString_;

   /**
    *  Maps NavigationExpression prefixes to generated table aliases.
    *  key=String (Navigation expression prefix)
    *  value=String (Next table alias to use in SQL)
    */
   private Hashtable tableAliasPaths_;

   /**
    *  Lookup table to hold intermediate representation and mapping between 
    *  collection valued path expression prefixes to generated table names.
    *  key=String (Collection-valued path expression prefix)
    *  value=String (Table alias for the array)
    */
   private Hashtable arrayTableAliasPaths_;

   /**
    *  Holds path expressions for which a join has already been generated.
    *  key=String (Path expression prefix)
    *  value=String (Generated join condition)
    */
   private Hashtable joinPathExprs_;
   
   /**
   *  Holds the tables that have been added to the FROM clause under an alias.
   *  key=String (Table alias)
   *  value=String (Table name)
   */
   private Hashtable fromClauseEntries_;
   
   /**
   *  Maps path expression prefixes to their table names.
   *  key=String (NavigationExpression prefix)
   *  value=String (associated table name for key)
   */
   private Hashtable pathToTableName_;
   
   /**
    *  Serves as the next available table alias number for usage as a temporary table alias.
    */
   private int tempTableAliasIndex_;

   //------------------------------------------------------
   // Constants
   //------------------------------------------------------
   /**
    *  Generic space.
    */
   private final static String SPACE = " ";
   
   /**
   *  Path seperator string
   */
   private final static String PATH_EXPR_NAME_SEP = ".";

   /**
    *  The string that is used to generate temporary table aliases.
    */
   private final static String TEMP_ALIAS_ROOT = "@tmp";

   /**
   *  Escapes a string in ODBC JDBC Escapes.
   */
   private final static String ESCAPE_FUNCTION_BEGIN = "{fn ";
   private final static String ESCAPE_FUNCTION_END   = "}";

   //------------------------------------------------------
   // Constructor
   //------------------------------------------------------
   /**
    *  No-op Constructor.
    */
   public GreylockGeneratingVisitor() {
      super(1);
   }
      
   /**
    *  Constructor.
    *
    *  @param  query The query to process.
    */
   public GreylockGeneratingVisitor(EjbQLQuery query) {
      super(1);
      init(query);
   }
   
   /**
    *  Initializes the visitor for the provided query.
    *
    *  @param  query The query to process.
    */
   public void init(EjbQLQuery query) {
      query_ = query;
      tempTableAliasIndex_ = 0;
      
      selectString_ = new StringBuffer();
      fromString_ = new StringBuffer();
      whereString_ = new StringBuffer();
      derivedConditionsString_ = new StringBuffer();

      tableAliasPaths_ = new Hashtable();
      joinPathExprs_ = new Hashtable();
      arrayTableAliasPaths_ = new Hashtable();
      fromClauseEntries_ = new Hashtable();
      pathToTableName_ = new Hashtable();

      // Return value is not used.
      query_.getAbstractSchemaName();

      //--- First pass thru the FROM clause, to create all necessary "IN" clauses
      ListIterator childrenPass1 = query_.getFromClause().getChildren(getTraversalType());
      while(childrenPass1.hasNext()) {
         IdentificationVar next = (IdentificationVar)childrenPass1.next();
         String identVarName = next.getName();
         
         if(next.isCollectionIdentVar()) {
               // Each collection identification variable gets a temporary alias for its join
               // table, for example "@tmp0" and then "@tmp1".
               String alias = generateTempTableAlias();

               NavigationExpression nav = ((CollectionIdentificationVar)next).getNavigationExpression();
               String exprPath = getNavExprPrefix(nav);

               // record the array alias to find path expressions with the same prefix
               arrayTableAliasPaths_.put(exprPath, alias);

               // contruct the array name which needs to contain the name of the source table
               // to link to
               NavigationExpression prefixExpr = (NavigationExpression)nav.clone();
               prefixExpr.removeLastExpression();

               // With only the identification variable left after removing the last CMR, the
               // source table is the variable's own table. Otherwise it is the table of the last
               // remaining CMR.
               String prefixTable = null;
               if(prefixExpr.size() > 1)
                  // get the table name for the last CMR
                  prefixTable = prefixExpr.getLastExpression().getTableName();
               else // single pass thru
                  // get the table name for the IdentificationVar
                  prefixTable = prefixExpr.getFirstExpression().getTableName();
               // The join table name combines the source table with the CMR name, so the same CMR
               // reached from different tables maps to different join tables.
               String joinTable = TypeForge.getJoinTableName(
                  prefixTable,
                  nav.getLastExpressionCmr().getName());
   
               addTableToFromClause(joinTable, alias);
         } else  // Range IdentVars are easy, easy, easy!
            addTableToFromClause(next.getTableName(), StringUtils.surroundWithQuotes(identVarName));
      }

      //--- Second pass thru the FROM clause, to connect up all the Collection IVs
      // with their appropriate real tables
      ListIterator childrenPass2 = query_.getFromClause().getChildren(getTraversalType());
      while(childrenPass2.hasNext()) {
         IdentificationVar next = (IdentificationVar)childrenPass2.next();
         if(next.isCollectionIdentVar()) {
            CollectionIdentificationVar collectionIdentVar = (CollectionIdentificationVar)next;
            NavigationExpression navExpr = collectionIdentVar.getNavigationExpression();

            // Those path expressions that originate with an ident. var.
            // could already have been connected to an appropriate name
            // associated with them
            String exprPath = getNavExprPrefix(navExpr);
            String identVarName = next.getName();
            tableAliasPaths_.put(exprPath, StringUtils.surroundWithQuotes(identVarName));

            // generate the joins the navigation expression needs
            processPathExpr(navExpr);
         }
      }
   }

   /**
    *  Generate Greylock code.
    */
   public Object generate() {
      // Visiting fills the SELECT, FROM, WHERE and derived buffers. FROM entries and derived
      // conditions can be added while either the SELECT or the WHERE is visited.
      query_.accept(this);
      
      // The user WHERE text and the derived join conditions are combined here. "WHERE " goes
      // before whichever comes first, and " AND " sits between them only when both are non-empty.
      if(whereString_.length() > 0) {
         whereString_.insert(0, "WHERE ");
         if(derivedConditionsString_.length() > 0) 
            derivedConditionsString_.insert(0, " AND ");
      }
      else if(derivedConditionsString_.length() > 0) 
         derivedConditionsString_.insert(0, "WHERE ");
         
      String sqlQuery = selectString_.toString() + 
                        fromString_.toString() + 
                        whereString_.toString() +
                        derivedConditionsString_.toString();

      return sqlQuery;
   }

   /**
    *  Generates the joins for the provided path expression into the derived conditions.
    */
   private void processPathExpr(NavigationExpression navigationExpr) {
      processPathExpr(navigationExpr, derivedConditionsString_);
   }

   /**
    *  Generates the joins for each CMR navigation of the provided path expression,
    *  adding the tables it needs to the FROM clause.
    */
   private void processPathExpr(NavigationExpression navigationExpr, StringBuffer output) {
      ListIterator children = navigationExpr.getChildren(getTraversalType());
      IdentificationVar identVar = (IdentificationVar)children.next();
      String pathToSymbol = new String(identVar.getName());
      Expression source = identVar;
      String identAlias = StringUtils.surroundWithQuotes(identVar.getName());
      StringBuffer entirePathExprJoin = new StringBuffer();
      int numJoinsForPathExpr = 0;

      // The identification variable's own path maps to its quoted name. Later path prefixes
      // starting with it resolve to this alias.
      tableAliasPaths_.put(pathToSymbol, identAlias);
      pathToTableName_.put(pathToSymbol, identVar.getTableName());

      // A collection identification variable whose alias is not yet a FROM key gets its table
      // added here, together with the condition tying it to its array table.
      if(identVar.isCollectionIdentVar() && !fromClauseEntries_.containsKey(identAlias)) {
         addReferenceValueCondtion(identVar, identAlias);
         addTableToFromClause(identVar.getTableName(), identAlias);
      }

      // Children alternate operator and symbol after the leading identification variable, so each
      // pass consumes two elements. An expression with an odd tail would make the second next()
      // throw.
      while(children.hasNext()) { // Move two at a time
         NavigationOperator nextOp = (NavigationOperator)children.next();
         Symbol nextSymbol = (Symbol)children.next();

         // CMP fields and a trailing single-valued CMR not used in a join need no join
         if(nextSymbol.isCmpField() || !children.hasNext() && ((CmrField)nextSymbol).isSingleValued()
               && !((CmrField)nextSymbol).isUsedInJoin())
            break;

         CmrField sink = (CmrField)nextSymbol;
         String tempPath = new String(pathToSymbol);
         pathToSymbol = pathToSymbol + PATH_EXPR_NAME_SEP + nextSymbol.getName();
         pathToTableName_.put(pathToSymbol, sink.getTableName());

         boolean newJoin = true;
         String sinkTableAlias = null;
         // An alias already mapped to this path is reused, so two path expressions sharing a
         // prefix join the same table once. The join text is emitted only if no join was recorded
         // for this path yet.
         if(tableAliasPaths_.containsKey(pathToSymbol)) {
            if(joinPathExprs_.containsKey(pathToSymbol))
               newJoin = false;
            sinkTableAlias = (String)tableAliasPaths_.get(pathToSymbol);
         } else {
            // A path not seen before gets a fresh temporary alias and its table is added to the
            // FROM clause here. That keeps addTableToFromClause and fromClauseEntries_ in step for
            // the lookup below.
            sinkTableAlias = generateTempTableAlias();
            tableAliasPaths_.put(pathToSymbol, sinkTableAlias);
            addTableToFromClause(nextSymbol.getTableName(), sinkTableAlias);
         }

         String joinString = null;
         if(newJoin) {
            StringBuffer join = new StringBuffer();
            String sourceAlias = (String)tableAliasPaths_.get(tempPath);
            String sourceColumn = sink.getName();

            if(sink.isSingleValued()) {
               String sinkAlias = sinkTableAlias;
               // The sink table's id column is named after the table registered under the sink
               // alias plus "$JRunID", so the sink table must already be in the FROM clause under
               // that alias before this lookup. For a sink table EMP this yields the column
               // EMP$JRunID.
               String sinkColumn = (String)fromClauseEntries_.get(sinkTableAlias) + "$JRunID";
               generateSimpleJoin(sourceAlias, StringUtils.surroundWithQuotes(sourceColumn), sinkAlias,
                  StringUtils.surroundWithQuotes(sinkColumn), join);
            } else {
               String arrayAlias = (String)arrayTableAliasPaths_.get(pathToSymbol);
               // A collection-valued CMR is joined through its array table. The array alias comes
               // from the first pass in init, keyed by the same dotted path, and the id column is
               // named after the source table, for example DEPT$JRunID.
               String idColumn = (String)pathToTableName_.get(tempPath) + "$JRunID";
               generatePropertyArrayJoin(arrayAlias, sourceAlias, StringUtils.surroundWithQuotes(idColumn),
                  sourceColumn, join);
            }

            addDerivedCondtion(parenthesize(join.toString()));
            // Recording the join text under the path makes any later path with this prefix skip
            // regenerating the same condition.
            joinPathExprs_.put(pathToSymbol, join.toString());

            if(numJoinsForPathExpr > 0)
               entirePathExprJoin.append(" AND ");
            if(joinString != null) {
               numJoinsForPathExpr++;
               entirePathExprJoin.append(joinString);
            }

            if(children.hasNext())
               identAlias = sinkTableAlias;
         }
      }

      if(numJoinsForPathExpr > 0) {
         parenthesize(entirePathExprJoin);
         if(output.length() > 0)
            output.append(" AND ");
         output.append(entirePathExprJoin.toString());
      }
   }

   /**
    *  Generates a temporary table alias.
    */
   private String generateTempTableAlias() {
      // Aliases count up from zero per visitor. init resets the counter, so aliases are unique
      // only within one generated statement.
      String tempTableAlias = TEMP_ALIAS_ROOT + tempTableAliasIndex_;

      // increment the next available alias 
      tempTableAliasIndex_++;

      return(StringUtils.surroundWithQuotes(tempTableAlias));
   }

   private String generateSubQuery(NavigationExpression navExpr, SelectClause selectClause) {
      // The subquery uses the same entity metadata and method name as the outer query.
      EjbQLQuery subQuery = new EjbQLQuery(query_.getEntityMetaData(), query_.getQueryMetaData().getQueryMethodMetaData().getMethodName());

      IdentificationVar mainIdentVar = navExpr.getFirstExpression();
      subQuery.setSelectClause(selectClause);

      // Generate the SQL code for the subquery
      FromClause fromClause = subQuery.getFromClause();
      // The subquery gets its own collection identification variable over the same navigation,
      // named with a "@_" prefix so it cannot clash with a user variable name. It is generated by
      // a separate visitor with its own alias counter.
      fromClause.addIdentVar(new CollectionIdentificationVar("@_" + mainIdentVar.getName(), navExpr));
      GreylockGeneratingVisitor subQueryCodeGenerator = new GreylockGeneratingVisitor(subQuery);
      String subQueryString = (String)subQueryCodeGenerator.generate();
      
      return subQueryString;
   }

   private String generateSubQuery(NavigationExpression navExpr) {
      // Get the main identification variable in order to do a SELECT ALL
      // in the sub query -- only needed for usage of EMPTY, NOT EMPTY
      IdentificationVar mainIdentVar = navExpr.getFirstExpression();
      // EMPTY and NOT EMPTY only test for existence, so the subquery selects everything from the
      // main identification variable.
      Expression selectAll = new UnaryOperatorExpression(mainIdentVar, UnaryOperator.SELECT_ALL);

      return generateSubQuery(navExpr, new SelectClause(selectAll));
   }

///////////////////////////////////////////////////////
// Visiting Methods
///////////////////////////////////////////////////////
   //--- Visit statement level code
   public void visitSelectClause(SelectClause selectClause) {
      // From here on, visitor output goes into the SELECT buffer until visitWhereClause switches
      // it.
      sqlString_ = selectString_;
      sqlString_.append("SELECT ");

      Expression expr = selectClause.getExpression();
      String tableAlias = null;
      Iterator fieldNames = null;
      
      // An operator select expression only comes from generated subqueries. Unary operators select
      // "*", and binary operators select the "sink" column that MEMBER OF compares against.
      if(expr.isOperatorExpression()) {
         OperatorExpression opExpr = (OperatorExpression)expr;
         Operator operator = opExpr.getOperator();
 
         //--- Operator expressions are very special
         // They can only return the sink or count sink
         if(operator.isUnary())
            sqlString_.append("* ");
         else // is binary
            sqlString_.append(StringUtils.surroundWithQuotes("sink") + SPACE);
         
         //--- Skip all other processing
         return;
      }
      else if(query_.hasDistinctResults())
         sqlString_.append("DISTINCT ");

      if(tableAlias == null) {
         if(expr.isNavigationExpression()) {
            NavigationExpression navExpr = (NavigationExpression)expr;
            processPathExpr(navExpr);
            tableAlias = getTableAliasFromNavExpr(navExpr);
            fieldNames = navExpr.getFieldNames();
   
            // A path ending in a CMR returns an instance name. The name is read from jrun_insts,
            // joined through the CMR column of the table that owns the CMR: the prefix's table, or
            // the identification variable's table when there is only one navigation.
            if(navExpr.endsInCmrField()) { // We are returning an OID (CMR-only)
               // handle multiple adjacent CMR cases
               if(navExpr.hasMultipleNavigations()) {
                  NavigationExpression prefixExpr = (NavigationExpression)navExpr.clone();
                  prefixExpr.removeLastExpression();
                  tableAlias = getTableAliasFromNavExpr(prefixExpr);
               } else
                  tableAlias = getTableAliasFromIdentVar(navExpr.getFirstExpression());
   
               CmrField cmr = navExpr.getLastExpressionCmr();
               String tableName = getTableNameFromNavExpr(navExpr);

               // select the instance name joined through the CMR column
               buildInstanceNameJoin(tableAlias, cmr.getName());
            }
            else { // note, we could be comparing multiple adjacent cmp fields
               // Each CMP field becomes alias."field", separated by commas.
               while(fieldNames.hasNext()) {
                  String nextField = (String)fieldNames.next();
                  sqlString_.append(tableAlias + PATH_EXPR_NAME_SEP +
                     StringUtils.surroundWithQuotes(nextField) + SPACE);
                  if(fieldNames.hasNext())
                     sqlString_.append(", ");
               }
            }
         } else {  // Must be an Identification Variable
            IdentificationVar identVar = (IdentificationVar)expr;
            tableAlias = getTableAliasFromIdentVar(identVar);
            // An identification variable is returned through its own id column, table name plus
            // "$JRunID".
            buildInstanceNameJoin(tableAlias, identVar.getTableName() + "$JRunID"); 

            //--- Very, very, rare if not impossible corner case
            // If the identification variable is not in the FROM clause
            // then the user has expressed either intentional or unintentional
            // wierdness.  In either case, we should just process it the
            // an additional table in the FROM clause.  We'll get a join
            // with the lack of any JOIN clauses
            if(!fromClauseEntries_.containsKey(tableAlias))
               addTableToFromClause(identVar.getTableName(), tableAlias);

            //--- If this is a path expr with no field names, then it has a jrun_array alias
            if(identVar.isCollectionIdentVar())
               addReferenceValueCondtion(identVar, tableAlias);
         }
      }
   }
   public void visitFromClause(FromClause fromClause) {
   }
   public void visitWhereClause(WhereClause whereClause) {
      // WHERE output goes to its own buffer, so derived conditions collected meanwhile stay
      // separate until generate combines them.
      sqlString_ = whereString_;
      super.visitWhereClause(whereClause);
   }

   //--- Visit Expressions
   public void visitLikeExpression(OperatorExpression expression) {
      visitOperatorExpression(expression);
   }
   public void visitBetweenExpression(OperatorExpression expression) {
      visitOperatorExpression(expression);
   }
   public void visitEmptyCollectionExpression(OperatorExpression expression) {
      UnaryOperatorExpression emptyCollectionExpr = (UnaryOperatorExpression)expression;
      UnaryOperator emptyOperator = (UnaryOperator)emptyCollectionExpr.getOperator();
      NavigationExpression navExpr = (NavigationExpression)emptyCollectionExpr.getExpression();

      // The subquery is generated before anything is appended, so its own FROM and WHERE never mix
      // with this buffer.
      String subQueryString = generateSubQuery(navExpr);
      
      // Construct the query string as an "EXISTS" or "NOT EXISTS"
      // SQL expression
      sqlString_.append("( ");
 
      // IS EMPTY means no row exists in the collection, hence NOT EXISTS; the other operator maps
      // to EXISTS.
      if(emptyOperator.equals(UnaryOperator.IS_EMPTY))
         sqlString_.append("NOT EXISTS ");
      else
         sqlString_.append("EXISTS ");
      sqlString_.append("(" + subQueryString + ")");

      sqlString_.append(")");
   }
   public void visitNullComparisonExpression(OperatorExpression expression) {
      UnaryOperatorExpression nullCompExpr = (UnaryOperatorExpression)expression;
      UnaryOperator nullCompOperator = (UnaryOperator)nullCompExpr.getOperator();
      NavigationExpression navExpr = (NavigationExpression)nullCompExpr.getExpression();

      navExpr.getLastExpression();

      //--- Need to check if all primary key fields are null
      StringBuffer sqlForIsNull = new StringBuffer();
      // Joins for the null-tested path go into a local buffer. The column tests are then ANDed
      // after them inside one pair of parentheses.
      processPathExpr(navExpr, sqlForIsNull);

      if(sqlForIsNull.length() > 0)
         sqlForIsNull.append(" AND ");

      String tableAlias = null;
      String operatorString = (String)nullCompExpr.getPrintStrings().next();
      // A path ending in a CMP field uses that path's table. A path ending in a CMR tests columns
      // on the table holding the CMR, which is the prefix's table or the identification variable's
      // table.
      if(navExpr.endsInCmpField())
         tableAlias = getTableAliasFromNavExpr(navExpr);
      else {
         if(navExpr.hasMultipleNavigations()) {
            NavigationExpression prefixExpr = (NavigationExpression)navExpr.clone();
            prefixExpr.removeLastExpression();
            tableAlias = getTableAliasFromNavExpr(prefixExpr);
         } else
            tableAlias = getTableAliasFromIdentVar(navExpr.getFirstExpression());
      }

      Iterator fieldNames = navExpr.getFieldNames();
      // Every field is tested with the same operator and the tests are joined with AND. With a
      // multi-column key, all columns must match the test.
      while(fieldNames.hasNext()) {
         String next = StringUtils.surroundWithQuotes((String)fieldNames.next());
         sqlForIsNull.append(tableAlias + PATH_EXPR_NAME_SEP + next + SPACE);
         sqlForIsNull.append(operatorString + SPACE);
         if(fieldNames.hasNext())
         sqlForIsNull.append("AND ");
      }

      parenthesize(sqlForIsNull);

      // Now append all the code for the null comparison
      sqlString_.append(sqlForIsNull.toString());
   }
   public void visitInExpression(OperatorExpression expression) {
      // Cast to the in expression
      BinaryOperatorExpression inExpr = (BinaryOperatorExpression)expression;
      BinaryOperator inOperator = (BinaryOperator)inExpr.getOperator();

      NavigationExpression navExpr = (NavigationExpression)inExpr.getFirstExpression();
      Expression stringAggregation = inExpr.getSecondExpression();

      // Generate the left-hand side field reference
      visitNavigationExpression(navExpr);

      // Get the children for the (X (?...)) expression
      Iterator children = stringAggregation.getChildren(getTraversalType());

      // IN_STRINGS produces IN; any other operator here produces NOT IN.
      sqlString_.append((inOperator.equals(BinaryOperator.IN_STRINGS) ? "IN" : "NOT IN") + SPACE + "(");

      while(children.hasNext()) {
         Expression next = (Expression)children.next();
         next.accept(this);
         if(children.hasNext()) 
            sqlString_.append(" , ");
      }
      
      sqlString_.append(")");
   }
   public void visitMemberOfExpression(OperatorExpression expression) {
      // Cast to the compound path expression
      BinaryOperatorExpression memberOfExpr = (BinaryOperatorExpression)expression;
      BinaryOperator memberOfOperator = (BinaryOperator)expression.getOperator();
      NavigationExpression secondExpr = (NavigationExpression)memberOfExpr.getSecondExpression();

      StringBuffer sqlForMemberOf = new StringBuffer();
      // Now construct the correct table name for this portion
      String firstExprTableAlias = null;
      Iterator firstExprFieldNames = null;

      // An identification variable is tested through its own id column, table name plus "$JRunID".
      if(memberOfExpr.getFirstExpression().isIdentificationVar()) {
         IdentificationVar identVar = (IdentificationVar)memberOfExpr.getFirstExpression();
         firstExprTableAlias = getTableAliasFromIdentVar(identVar);
         firstExprFieldNames = Collections.singletonList(identVar.getTableName() + "$JRunID").iterator();
         if(identVar.isCollectionIdentVar() && !fromClauseEntries_.containsKey(firstExprTableAlias)) {
            addTableToFromClause(identVar.getTableName(), firstExprTableAlias);
            addReferenceValueCondtion(identVar, firstExprTableAlias);
         }
      } else {
         NavigationExpression firstExpr = (NavigationExpression)memberOfExpr.getFirstExpression();
         // The left path's joins are generated first and ANDed in front of the membership test.
         processPathExpr(firstExpr, sqlForMemberOf);

         if(sqlForMemberOf.length() > 0)
            sqlForMemberOf.append(" AND ");

         // Return value is not used.
         getTableAliasFromNavExpr(firstExpr);
         
         if(firstExpr.endsInCmpField())
            firstExprTableAlias = getTableAliasFromNavExpr(firstExpr);
         else {
            if(firstExpr.hasMultipleNavigations()) {
               NavigationExpression prefixExpr = (NavigationExpression)firstExpr.clone();
               prefixExpr.removeLastExpression();
               firstExprTableAlias = getTableAliasFromNavExpr(prefixExpr);
            } else
               firstExprTableAlias = getTableAliasFromIdentVar(firstExpr.getFirstExpression());
         }

         firstExprFieldNames = firstExpr.getFieldNames();
      }
      Iterator secondExprFieldNames = secondExpr.getFieldNames();

      while(firstExprFieldNames.hasNext()) {
         sqlForMemberOf.append(firstExprTableAlias + PATH_EXPR_NAME_SEP + 
            StringUtils.surroundWithQuotes((String)firstExprFieldNames.next()) + SPACE);

         // Each left field is compared against a subquery selecting the "sink" column of the
         // right-hand collection.
         sqlForMemberOf.append((memberOfOperator.equals(BinaryOperator.MEMBER_OF) ? "IN" : "NOT IN") + SPACE);

         // Must force the in be a field, rather than *, so that we can
         // do our in subquery
         String temp = (String)secondExprFieldNames.next();
         SelectField selectField = new SelectField("sink");
         Expression subQueryExpr = new BinaryOperatorExpression(secondExpr, selectField,
            BinaryOperator.SELECT_FIELD);

         // Generate the sub query with the appropriately created SelectClause
         String subQuery = generateSubQuery(secondExpr, new SelectClause(subQueryExpr));
         sqlForMemberOf.append(parenthesize(subQuery));

         if(firstExprFieldNames.hasNext())
            sqlForMemberOf.append(" AND ");
      }

      parenthesize(sqlForMemberOf);

      sqlString_.append(sqlForMemberOf.toString());
   }
   
   //--- Visit Lowercase Elements
   public void visitNavigationExpression(NavigationExpression navigationExpr) {
      // Generate the joins the path expression needs
      processPathExpr(navigationExpr);

      // Now construct the correct table name for this portion
      String tableAlias = getTableAliasFromNavExpr(navigationExpr);
      // Only the first field name is emitted, so this is meant for a path resolving to a single
      // column.
      String fieldName = StringUtils.surroundWithQuotes((String)navigationExpr.getFieldNames().next());

      sqlString_.append(tableAlias);
      sqlString_.append(NavigationOperator.CMP_OP.getPrintString());
      sqlString_.append(fieldName + " ");
   }
   public void visitOperatorExpression(OperatorExpression operatorExpression) {
      Operator operator = operatorExpression.getOperator();
      Iterator operatorPrintStrings = operatorExpression.getPrintStrings();
      
      Iterator children = operatorExpression.getChildren(getTraversalType());
      
      sqlString_.append("(");
      
      // SQL functions are written as JDBC escapes
      if(operator.isFunction()) {
         String firstOperatorString = (String)operatorPrintStrings.next();
         sqlString_.append(ESCAPE_FUNCTION_BEGIN);
         sqlString_.append(firstOperatorString);
         sqlString_.append("(");
         while(children.hasNext()) {
            Expression next = (Expression)children.next();
            next.accept(this);
            if(children.hasNext()) 
               sqlString_.append(" , ");
         }
         sqlString_.append(") " + ESCAPE_FUNCTION_END);
      } else if(operator.isUnary()) {
         UnaryOperator unaryOperator = (UnaryOperator)operator;
         Expression expression = (Expression)children.next();
         String firstOperatorString = (String)operatorPrintStrings.next();
         
         if(unaryOperator.isPreOperator()) {
            sqlString_.append(firstOperatorString + SPACE);
            expression.accept(this);
         } else {
            expression.accept(this);
            sqlString_.append(SPACE + firstOperatorString);
         }
      }
      else {
         boolean persistentObjectComparison = false;
         // Equality and inequality on identification variables or CMR-ending paths compare whole
         // objects key by key. They are handled separately so the joins are not generated a second
         // time by the normal child visit.
         if(operator.equals(BinaryOperator.EQUAL) || operator.equals(BinaryOperator.NOT_EQUAL)) {
            // Cast to the compound path expression
            BinaryOperatorExpression binaryOpExpr = (BinaryOperatorExpression)operatorExpression;

            Expression firstExpr = binaryOpExpr.getFirstExpression();
            Expression secondExpr = binaryOpExpr.getSecondExpression();

            // Handle this here so that the join code does not
            // duplicate any structures...
            if(firstExpr.isIdentificationVar() || 
               (firstExpr.isNavigationExpression() && ((NavigationExpression)firstExpr).endsInCmrField())) {
               generatePersistentObjectComparisonSQL(binaryOpExpr);
               persistentObjectComparison = true;
            }
         }
         
         if(!persistentObjectComparison) {
            while(children.hasNext()) {
               Expression next = (Expression)children.next();
               next.accept(this);
               // Operator text is printed between operands only while print strings remain, so n
               // operands take n-1 strings.
               if(operatorPrintStrings.hasNext())
                  sqlString_.append(SPACE + operatorPrintStrings.next() + SPACE);
            }
         }
      }
      
      sqlString_.append(")");
   }
   public void visitLiteral(Literal literal) {
      sqlString_.append(literal.toSql() + " ");
   }
   public void visitSymbol(Symbol symbol) {
      sqlString_.append(symbol.toSql() + " ");
   }

  /**
   *  Gets the table alias for the provided IdentificationVar.
   *
   *  @param  identVar The identification variable.
   */
   private String getTableAliasFromIdentVar(IdentificationVar identVar) {
      String tableAlias;
      
      // A range variable's alias is always its quoted name. A collection variable resolves through
      // its navigation path.
      if(identVar.isRangeIdentVar()) {
         tableAlias = StringUtils.surroundWithQuotes(identVar.getName());
      } else {
         CollectionIdentificationVar collectionIdentVar = (CollectionIdentificationVar)identVar;
         NavigationExpression navExpr = collectionIdentVar.getNavigationExpression();
         tableAlias = getTableAliasFromNavExpr(navExpr);
      }

      return(tableAlias);
   }

  /**
   *  Gets the table alias for the provided NavigationExpression.
   *
   *  @param  navExpr The path expression.
   */
   private String getTableAliasFromNavExpr(NavigationExpression navExpr) {
      String navExprPrefix = getNavExprPrefix(navExpr);
      // A path with no registered alias falls back to the quoted prefix itself.
      String tableAlias = StringUtils.surroundWithQuotes(navExprPrefix);
      navExpr.getLastExpression();

      // First check if there is already an alias generated for this...
      if(tableAliasPaths_.containsKey(navExprPrefix)) 
         tableAlias = (String)tableAliasPaths_.get(navExprPrefix);

      return(tableAlias);
   }

   /**
   *  Gets the table name for the given NavigationExpression.
   *
   */
   private String getTableNameFromNavExpr(NavigationExpression navExpr) {
      String tableAlias = getTableAliasFromNavExpr(navExpr);

      return (String)fromClauseEntries_.get(tableAlias);
   }
   
   /**
    * The prefix is the identification variable name plus every symbol except a trailing non-CMR
    * field. So e.dept.name gives "e.dept", and e.dept gives "e.dept".
    */
   private String getNavExprPrefix(NavigationExpression navigationExpr) {
      ListIterator children = navigationExpr.getChildren(getTraversalType());

      IdentificationVar identVar = (IdentificationVar)children.next();
      StringBuffer prefix = new StringBuffer(identVar.getName());
      
      while(children.hasNext()) { // Move two at a time
         NavigationOperator nextOp = (NavigationOperator)children.next();
         Symbol nextSymbol = (Symbol)children.next();

         // Only a trailing field that is not a CMR field is left out of the prefix
         if(children.hasNext() || nextSymbol.isCmrField())
            prefix.append(PATH_EXPR_NAME_SEP + nextSymbol.getName());
      }

      return prefix.toString();
   }

   /**
    *  Adds a "notNull" code for the foreign key that is supposed to be used.
    */
   private void addNotNullChecks(NavigationExpression navExpr) {
      // Add the "NOT_NULL" operator expression for all non-null prefixes
      // Construct the notNull OperatorExpressions from the path expression so that
      // the symbols are in the same namespace
      StringBuffer isNotNullCheckCode = new StringBuffer();
      String tableAlias = getTableAliasFromNavExpr(navExpr);

      Iterator fieldNames = null;
      if(navExpr.endsInCmrField()) {
         CmrField navExprLastCmr = navExpr.getLastExpressionCmr();
         // For a CMR end the sink's primary key columns are checked, otherwise the path's own
         // fields.
         fieldNames = navExprLastCmr.getSinkPrimaryKeyFieldNames();
      } else 
         fieldNames = navExpr.getFieldNames();
 
      String isNotNullOpStr = UnaryOperator.IS_NOT_NULL.getPrintString();
      while(fieldNames.hasNext()) {
         String next = (String)fieldNames.next();

         // Add the AND to the previous expression
         if(isNotNullCheckCode.length() > 0) 
            isNotNullCheckCode.append("AND ");

         isNotNullCheckCode.append(tableAlias + PATH_EXPR_NAME_SEP +
            next + SPACE + isNotNullOpStr + SPACE);
      }

      parenthesize(isNotNullCheckCode);

      // Now add the new isNotNull code to the currently set of derived conditions
      if(derivedConditionsString_.length() > 0)
         derivedConditionsString_.append(" AND ");
      derivedConditionsString_.append(isNotNullCheckCode.toString());
   }

   /**
    * jrun_insts is added without an alias, and the join below links its instanceID to the given
    * column of the sink table.
    */
   private void buildInstanceNameJoin(String sinkTable, String sinkColumn) {
      sqlString_.append(StringUtils.surroundWithQuotes("jrun_insts"));
      sqlString_.append(PATH_EXPR_NAME_SEP);
      sqlString_.append(StringUtils.surroundWithQuotes("name") + SPACE);
      
      // A null alias leaves fromClauseEntries_ unchanged, so jrun_insts cannot be found through
      // alias lookups.
      addTableToFromClause("jrun_insts", null);  // leave it unaliased //

      String join = "";
      String instancePK = StringUtils.surroundWithQuotes("jrun_insts");
            instancePK = instancePK + PATH_EXPR_NAME_SEP +
                         StringUtils.surroundWithQuotes("instanceID");

      join = instancePK + " = " + sinkTable + ".\"" + sinkColumn + "\"";
      
      // build the conjunction of the match...
      addDerivedCondtion(parenthesize(join));
   }
   
   /**
    *  Creates the string to join the temporary table to another table via the "source" column.
    */
   private void generatePropertyArrayJoin(String arrayAlias, String sourceTable, 
      String sourceColumn, String sinkColumn, StringBuffer buffer) {

      buffer.append(arrayAlias + PATH_EXPR_NAME_SEP + ("\"" + "source" + "\""));
      buffer.append(" = ");
      buffer.append(sourceTable + PATH_EXPR_NAME_SEP + sourceColumn);
   }
   
   /**
   *  Creates the string to join the temporary table to the sink table via the "sink" column.
   */
   private void generateValueArrayJoin(String arrayAlias, String sourceTable, 
      String sourceColumn, StringBuffer buffer) {

      buffer.append(arrayAlias + PATH_EXPR_NAME_SEP + ("\"" + "sink" + "\""));
      buffer.append(" = ");
      buffer.append(sourceTable + PATH_EXPR_NAME_SEP + sourceColumn);
   }

   /**
   *  Creates the join string for the PK or FK columns of a single-valued, Cmr relationship or a single valued Cmp relationship.
   */
   private void generateSimpleJoin(String sourceTable, String sourceColumn, 
      String sinkTable, String sinkColumn, StringBuffer buffer) {

      buffer.append(sourceTable + PATH_EXPR_NAME_SEP + sourceColumn);
      buffer.append(" = ");
      buffer.append(sinkTable + PATH_EXPR_NAME_SEP + sinkColumn);
   }

   /**
    *  Generates a sub-sql statement to compare persistent objects.
    */
   private void generatePersistentObjectComparisonSQL(BinaryOperatorExpression binaryOpExpr) {
      Expression firstExpr = binaryOpExpr.getFirstExpression();
      Expression secondExpr = binaryOpExpr.getSecondExpression();

      //--- visit first one
      String tableAlias1 = null;
      String tableAlias2 = null;
      // Empty iterators make the loop below a no-op when a side yields no field names.
      Iterator fieldNames1 = new HashSet().iterator();
      Iterator fieldNames2 = new HashSet().iterator();
      StringBuffer pObjCompSql = new StringBuffer();
      StringBuffer joins = new StringBuffer();

      if(firstExpr.isNavigationExpression()) {
         NavigationExpression navExpr1 = (NavigationExpression)firstExpr;

         if(navExpr1.endsInCmrField()) {
            CmrField cmrField = navExpr1.getLastExpressionCmr();
            fieldNames1 = cmrField.getSinkPrimaryKeyFieldNames();
            // Marking the CMR as used in a join makes processPathExpr emit the join for it even
            // when it is the trailing single-valued CMR.
            cmrField.setUsedInJoin(true);
         } else fieldNames1 = navExpr1.getFieldNames();

         // Generate join for this one
         processPathExpr(navExpr1, joins);
         tableAlias1 = getTableAliasFromNavExpr(navExpr1);
      } else {
         IdentificationVar identVar1 = (IdentificationVar)firstExpr;
         tableAlias1 = getTableAliasFromIdentVar(identVar1);
         fieldNames1 = identVar1.getFieldNames();

         // Weird case of IN (FOO) IN (BAR)
         // We are comparing something to an exposed collection
         if(identVar1.isCollectionIdentVar()) {
            // Column ref
            if(!fromClauseEntries_.containsKey(tableAlias1)) {
         	   addTableToFromClause(identVar1.getTableName(), tableAlias1);
               addReferenceValueCondtion(identVar1, tableAlias1);
            }
         }
      }
      
      //--- visit second one
      if(secondExpr.isNavigationExpression()) {
         NavigationExpression navExpr2 = (NavigationExpression)secondExpr;

         if(navExpr2.endsInCmrField()) {
            CmrField cmrField = navExpr2.getLastExpressionCmr();
            fieldNames2 = cmrField.getSinkPrimaryKeyFieldNames();
            cmrField.setUsedInJoin(true);            
         } else fieldNames2 = navExpr2.getFieldNames();

         processPathExpr(navExpr2, joins);
         tableAlias2 = getTableAliasFromNavExpr(navExpr2);

      } else if(secondExpr.isIdentificationVar()) {
         IdentificationVar identVar2 = (IdentificationVar)secondExpr;
         tableAlias2 = getTableAliasFromIdentVar(identVar2);
         fieldNames2 = identVar2.getFieldNames();

         // Weird case of IN (FOO) IN (BAR)
         // We are comparing something to an exposed collection
         if(identVar2.isCollectionIdentVar()) {
            if(!fromClauseEntries_.containsKey(tableAlias2)) {
            	addTableToFromClause(identVar2.getTableName(), tableAlias2);
               addReferenceValueCondtion(identVar2, tableAlias2);
            }
         }
      }

      // Generate the persistent obj compare sql here
      String operatorString = (String)binaryOpExpr.getPrintStrings().next();

      int fieldCount = 0;

      // Fields are paired in order. When the second side is an input parameter (no alias), each
      // first-side field name is added to the parameter so it binds to the matching column.
      while(fieldNames1.hasNext() || fieldNames2.hasNext()) {
         if(fieldCount > 0)
            pObjCompSql.append("AND ");
         fieldCount++;

         String nextField1 = (String)fieldNames1.next();
         pObjCompSql.append(tableAlias1 + PATH_EXPR_NAME_SEP + 
            StringUtils.surroundWithQuotes(nextField1) + SPACE);
         pObjCompSql.append(operatorString + SPACE);
         
         if(tableAlias2 == null) {
            InputParam in = (InputParam)secondExpr;
            in.addField(nextField1);
            pObjCompSql.append(in.toSql() + " ");
         } else {
            String nextField2 = (String)fieldNames2.next();
            pObjCompSql.append(tableAlias2 + PATH_EXPR_NAME_SEP + 
               StringUtils.surroundWithQuotes(nextField2) + SPACE);
         }
      }

      // A multi-column comparison is wrapped so that the joins ANDed after it apply to the whole
      // comparison.
      if(fieldCount > 1)
         parenthesize(pObjCompSql);

      if(joins.length() > 0) pObjCompSql.append(" AND " + joins.toString());

      parenthesize(pObjCompSql);

      // Append generated code to main sql string on completion
      sqlString_.append(pObjCompSql.toString());
   }

   private String parenthesize(String buffer) {
      return("(" + buffer + ")");
   }

   private void parenthesize(StringBuffer buffer) {
      // An empty buffer stays empty, so callers can test its length to decide on " AND ".
      if(buffer.length() > 0) {
         buffer.insert(0, "(");
         buffer.append(")");
      }
   }

   private void addTableToFromClause(String tableName, String tableAlias) {
      // Prefix the table with a comma, if we have existing table names
      if(fromString_.length() > 0)
         fromString_.append(", ");
      else fromString_.insert(0, "FROM ");
     
      fromString_.append(StringUtils.surroundWithQuotes(tableName));
      if(!tableName.endsWith(SPACE)) fromString_.append(SPACE);
      if(tableAlias != null) {
         fromString_.append(tableAlias + SPACE);
         // Only aliased tables are recorded, keyed by alias, so later lookups map an alias back to
         // its table name.
         fromClauseEntries_.put(tableAlias, tableName);
      }
   }
   
   private void addDerivedCondtion(String condition) {
      if(derivedConditionsString_.length() > 0)
         derivedConditionsString_.append(" AND ");
      
      derivedConditionsString_.append(condition);
   }
   
   private void addReferenceValueCondtion(IdentificationVar identVar, String identAlias) {
      NavigationExpression nav = ((CollectionIdentificationVar)identVar).getNavigationExpression();
      String exprPath = getNavExprPrefix(nav);

      StringBuffer join = new StringBuffer();
      // The array alias is found by the collection's path prefix registered in init. The array's
      // "sink" column is joined to the variable's id column, for example PROJ$JRunID.
      String arrayTableAlias = (String)arrayTableAliasPaths_.get(exprPath);
      String sourceColumn = identVar.getTableName() + "$JRunID";

      generateValueArrayJoin(
         arrayTableAlias, identAlias, 
         StringUtils.surroundWithQuotes(sourceColumn),
         join);
      addDerivedCondtion(parenthesize(join.toString()));
   }
}
