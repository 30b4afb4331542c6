package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jrun.ejb.metadata.jrun.EntityMetaData;

import solberel.util.StringUtils;

/**
 * This code generator is responsible for converting the intermediate
 * representation into a query in the SQL language that corresponds
 * to a particular DBMS.
 */
public class CMP20JDBCGeneratorVisitor extends GeneratorVisitor {

	// the query that we are generating code for
	private EjbQLQuery query_;

	// the prefix and suffix of the generated SQL query
	// sqlString buffer is also used within the code to
	// describe the generated code.
	private StringBuffer sqlString_;

	// the SELECT string of the SQL query
	private StringBuffer selectString_;

	// the FROM string of the SQL query
	private StringBuffer fromString_;

	// the WHERE string of the SQL query
	private StringBuffer whereString_;

	// the conditions in the WHERE clause that are *not* explicitly
	// mentioned in the user's EJBQL query. E.g. Null checks on the
	// primary key fields of the entity bean that are added to the WHERE
	// clause, join conditions when table has a primary key field that is
	// also a foreign key field of another table
	private StringBuffer derivedConditionsString_;

	// A table is generally defined by a path expression originating
	// from a range variable (in the FROM clause) e.g
	// AccountBean::findLaptopOwnersByQuery1.customer.tracked_finances.
	// This hashtable maps an EJBQL path expression to a table alias
	// (E.g. "@tmp1", A)
	private Hashtable tableAliasPaths_;

	// Some types of SQL queries require a join between the master (this
	// bean's underlying table) and slave (other bean's underlying table)
	// tables in situations where this is no need to actually obtain slave
	// data, an example of which is retrieving the collection of slave
	// primary keys referred to by a relationship.
	// This hashtable is a mapping between an EJBQL path expression
	// and the table alias that corresponds to a join table for that
	// relationship
	private Hashtable joinTableAliasPaths_;

	// tracks path expressions that are referenced in the EJBQL query
	// (only the prefixes of the path expressions are mapped)
	// a quick traversal of this hashtable will tell us all of the tables
	// referenced in the query in *all* clauses, not just the FROM clause
	private Hashtable joinPathExprs_;

	// a hashtable of all table aliases used to reference tables in the FROM
	// statement of the query (key is the alias, value is the store table name).
	private Hashtable fromClauseEntries_;

	// a mapping from path name to a store table name
	private Hashtable pathToTableName_;

	// generated alias for a temp table
	private int tempTableAliasIndex_;

	private static final String SPACE = " ";
	private static final String PATH_EXPR_NAME_SEP = ".";
	/**
	 * Prefix of generated table aliases; the counter is appended to it.
	 */
	private static final String TEMP_ALIAS_ROOT = "@tmp";
	/**
	 * Opening and closing of the JDBC escape syntax for scalar functions.
	 */
	private static final String ESCAPE_FUNCTION_BEGIN = "{fn ";
	private static final String ESCAPE_FUNCTION_END = "}";

	/**
	 * Creates a code generator to generate SQL query code.
	 */
	public CMP20JDBCGeneratorVisitor() {
		super(1);
	}

	/**
	 * Creates a code generator to generate SQL query code.
	 *
	 * @param query the query we want to use to
	 *        generate the code
	 */
	public CMP20JDBCGeneratorVisitor(EjbQLQuery query) {
		super(1);
		// Building the FROM clause and path joins happens here, before generate() visits the
		// query.
		init(query);
	}

	/**
	 * @param query query whose SQL code we want to generate
	 */
	public void init(EjbQLQuery query) {

		query_ = query;

		// initialize the tracker for temporary table aliases
		tempTableAliasIndex_ = 0;

		// intialize the prefix, suffix string buffers
		selectString_ = new StringBuffer();
		fromString_ = new StringBuffer();
		whereString_ = new StringBuffer();
		derivedConditionsString_ = new StringBuffer();

		// intialize the tables hashtable (maps table aliases to path names)
		tableAliasPaths_ = new Hashtable();

		// initialize the join path exprs hashtable
		joinPathExprs_ = new Hashtable();

		joinTableAliasPaths_ = new Hashtable();

		fromClauseEntries_ = new Hashtable();

		pathToTableName_ = new Hashtable();

		// First pass: create the FROM clause...
		// The FROM clause is built in two passes. Every table and join table alias must exist
		// before any path is processed, since path processing reads them.
		ListIterator childrenPass1 = query_.getFromClause().
			getChildren(getTraversalType());
		while (childrenPass1.hasNext()) {
			IdentificationVar next = (IdentificationVar)childrenPass1.next();
			String identVarName = next.getName();
			if (next.isCollectionIdentVar()) {

				// this collection var defines the path
				// to the slave table

				// create a temporary table alias
				String alias = generateTempTableAlias();

				// add the mapping to the tracking hashtable
				NavigationExpression nav =
					((CollectionIdentificationVar)next).getNavigationExpression();
				String exprPath = getNavExprPrefix(nav);
				// Recorded in this first pass because the second pass calls processPathExpr, which
				// looks up the join table alias for a collection relationship by this path.
				joinTableAliasPaths_.put(exprPath, alias);

				// this range var references a relationship field,
				// so we will need to add a join-table to the
				// FROM clause
				NavigationExpression prefixExpr =
					(NavigationExpression)nav.clone();
				prefixExpr.removeLastExpression();

				String prefixTable = null;
				if (prefixExpr.size() > 1) {
					prefixTable = prefixExpr.
						getLastExpression().getTableName();
				} else {
					// slave table
					prefixTable = prefixExpr.
						getFirstExpression().getTableName();
				}

				// now add the join table to the FROM clause
				String joinTable =
					EntityMetaData.buildCompoundName(prefixTable,
													 nav.
													 getLastExpressionCmr().
													 getName());

				addTableToFromClause(joinTable,
									 alias);

			} else {
				addTableToFromClause(next.getTableName(),
									 StringUtils.surroundWithQuotes(identVarName));
			}
		}

		// Second pass: process the collection identification vars
		ListIterator childrenPass2 = query_.getFromClause().
			getChildren(getTraversalType());
		while (childrenPass2.hasNext()) {
			IdentificationVar next = (IdentificationVar)childrenPass2.next();
			if (next.isCollectionIdentVar()) {

				CollectionIdentificationVar collectionIdentVar =
					(CollectionIdentificationVar)next;
				NavigationExpression navExpr =
					collectionIdentVar.getNavigationExpression();
				String exprPath = getNavExprPrefix(navExpr);
				String identVarName = next.getName();
				// construct the alias for the SQL query
				tableAliasPaths_.put(exprPath,
									 StringUtils.surroundWithQuotes(identVarName));
				processPathExpr(navExpr);
			}
		}
	}

	/** Generate actual SQL statement for the specified query */
	public Object generate() {
		query_.accept(this);

		// This must be called once per init, because the visit appends to the buffers and the
		// inserts below would be repeated on a second call. Derived conditions are ANDed after the
		// query's own conditions, and WHERE is added only when at least one part is non-empty.
		if (whereString_.length() > 0) {
			whereString_.insert(0, "WHERE ");

			//append derived conditions with AND operator
			//to the conditions directly from the query
			if (derivedConditionsString_.length() > 0) {
				derivedConditionsString_.insert(0, " AND ");
			}

		} else if (derivedConditionsString_.length() > 0) {
			//derived conditions are only the WHERE clause elements
			derivedConditionsString_.insert(0, "WHERE ");
		}

		String sqlQuery = selectString_.toString() +
						  fromString_.toString() +
						  whereString_.toString() +
						  derivedConditionsString_.toString();

		return sqlQuery;
	}

	/**
	 * Defines a JOIN clause that is generated for the path expression
	 * and defines a FROM clause entry for the slave table in the expression.
	 * If the path expression does not specify an actual path through the
	 * relationship field, a JOIN in the form of a new path expression
	 * is formed.
	 *
	 * @param navigationExpr a path expression in the form of
	 *        expr.(cmr_field.expr)*.(expr|cmr_field)
	 */
	private void processPathExpr(NavigationExpression navigationExpr) {

		processPathExpr(navigationExpr, derivedConditionsString_);

	}

	/**
	 * Defines a JOIN clause that is generated for the path expression
	 * and defines a FROM clause entry for the slave table in the expression.
	 * If the path expression does not specify an actual path through the
	 * relationship field, a JOIN in the form of a new path expression
	 * is formed.
	 *
	 * @param navigationExpr a path expression in the form of
	 *        expr.(cmr_field.expr)*.(expr|cmr_field)
	 * @param output a string buffer where joined clauses are appended
	 */
	private void processPathExpr(NavigationExpression navigationExpr,
								 StringBuffer output) {

		ListIterator children = navigationExpr.getChildren(getTraversalType());
		IdentificationVar identVar = (IdentificationVar)children.next();
		String pathToSymbol = new String(identVar.getName());
		Expression source = identVar;
		String identAlias =
			StringUtils.surroundWithQuotes(identVar.getName());
		//for multiple nested navigations only
		StringBuffer entirePathExprJoin = new StringBuffer();
		// Counts join strings collected for the whole path, and an AND separator is written only
		// after the first.
		int numJoinsForPathExpr = 0;
		//register identification variable
		tableAliasPaths_.put(pathToSymbol, identAlias);
		pathToTableName_.put(pathToSymbol, identVar.getTableName());

		// A collection variable whose table is not yet in FROM gets both its join condition and a
		// FROM entry here.
		if (identVar.isCollectionIdentVar() &&
			!fromClauseEntries_.containsKey(identAlias)) {

			//first join needs to be processed
			addJoinCondition(identVar, identAlias);
			//also to FROM clause
			addTableToFromClause(identVar.getTableName(), identAlias);
		}

		//for a path expression like "a.credit_card.customer.blah"
		//the first projected element is ignored

		while (children.hasNext()) {
			NavigationOperator nextOp = (NavigationOperator)children.next();
			Symbol nextSymbol = (Symbol)children.next();
			// && binds tighter than ||. A CMP field always ends the walk. A CMR field ends it only
			// when it is the last element, single-valued and not marked as used in a join, because
			// its foreign key columns sit in the source table and no join to the sink is needed.
			if (nextSymbol.isCmpField() ||
				!children.hasNext() &&
				((CmrField)nextSymbol).isSingleValued() &&
				!((CmrField)nextSymbol).isUsedInJoin()) {

				//for CMR fields this means that we don't
				//have a full FK projection in a single-valued relationship
				break;
			}

			CmrField sink =
				(CmrField)nextSymbol;
			String tempPath = new String(pathToSymbol);
			pathToSymbol = pathToSymbol + "." + nextSymbol.getName();
			pathToTableName_.put(pathToSymbol, sink.getTableName());
			boolean newJoin = true;

			// construct the alias for the SQL query
			String sinkTableAlias = null;

			// if we have already seen this path expression
			if (tableAliasPaths_.containsKey(pathToSymbol)) {
				// no need to do a join again
				if (joinPathExprs_.containsKey(pathToSymbol)) {
					newJoin = false;
				}
				sinkTableAlias = (String)tableAliasPaths_.get(pathToSymbol);
			} else {
				// this is a unique path expression - map it to a new alias
				sinkTableAlias = generateTempTableAlias();
				tableAliasPaths_.put(pathToSymbol, sinkTableAlias);
				// add new FROM clause entry for this temp table
				addTableToFromClause(nextSymbol.getTableName(), sinkTableAlias);
			}

			String joinString = null;
			if (newJoin) {
				StringBuffer join = new StringBuffer();
				String sourceAlias =
					(String)tableAliasPaths_.get(tempPath);
				// simple cmr join on primary keys
				if (sink.isSingleValued()) {
					Iterator iter = sink.getSinkPrimaryKeyFieldNames();
					String sinkAlias = sinkTableAlias;
					while (iter.hasNext()) {
						String cmrPkField = (String)iter.next();
						String sourceColumn =
							EntityMetaData.buildCompoundName(sink.getName(),
								cmrPkField);
						generateJoin(sourceAlias,
									StringUtils.surroundWithQuotes(sourceColumn),
									sinkAlias,
									StringUtils.surroundWithQuotes(cmrPkField),
									join);
					}
					// complex join on relationship table pk -> to source PK
				} else {
					// For a collection relationship, the source's key fields are equated with
					// same-named columns of the join table alias recorded by init. The lookup is
					// null for paths init did not record.
					String joinTableAlias =
						(String)joinTableAliasPaths_.get(pathToSymbol);
					Iterator iter = null;
					// source starts as the identification variable and becomes the previous CMR
					// after each step, so key names come from whichever side is current.
					if (source.isCmrField()) {
						iter =
							((CmrField)source).getSinkPrimaryKeyFieldNames();
					} else {
						iter =
							((IdentificationVar)source).getFieldNames();
					}
					while (iter.hasNext()) {
						String pkField = (String)iter.next();
						generateJoin(sourceAlias,
									StringUtils.surroundWithQuotes(pkField),
									joinTableAlias,
									StringUtils.surroundWithQuotes(pkField),
									join);
					}
				}
				addDerivedCondition(parenthesize(join.toString()));
				// Recording the join lets later references to the same path skip it.
				joinPathExprs_.put(pathToSymbol, join.toString());

				if (numJoinsForPathExpr > 0) {
					entirePathExprJoin.append(" AND ");
				}
				if (joinString != null) {
					numJoinsForPathExpr++;
					entirePathExprJoin.append(joinString);
				}

				// source and alias only advance while more elements follow, so after the loop they
				// still describe the last joined step.
				if (children.hasNext()) {
					source = sink;
					identAlias = sinkTableAlias;
				}
			}
		}

		// Nothing is appended to the output unless at least one join string was collected.
		if (numJoinsForPathExpr > 0) {
			parenthesize(entirePathExprJoin);
			//append to cumulative info
			if (output.length() > 0) {
				output.append(" AND ");
			}
			output.append(entirePathExprJoin.toString());
		}
	}

	//************************************************************************
	//                   Visitor interface methods
	//************************************************************************

	/**
	 * Creates a SELECT clause for this query.
	 */
	public void visitSelectClause(SelectClause selectClause) {

		// process the single child: select expression
		sqlString_ = selectString_;

		// sqlString_ points at the SELECT buffer here. visitWhereClause points it at the WHERE
		// buffer, so everything written by the visits lands in the clause being visited.
		sqlString_.append("SELECT ");

		Expression expr = selectClause.getExpression();

		// convenience variables which will be computed and then used
		// down below
		String tableAlias = null;
		Iterator fieldNames = null;

		if (expr.isOperatorExpression()) {

			OperatorExpression opExpr = (OperatorExpression)expr;
			Operator operator = opExpr.getOperator();

			// A unary operator here is the SELECT_ALL built for subqueries and prints "*".
			// Otherwise the second operand is the single selected field.
			if (operator.isUnary()) {

				// SELECT ALL
				// this is just coded specifically for "SELECT ALL"
				// that is always of the form "SELECT ALL FROM <table>"
				sqlString_.append(" * ");

			} else {
				SelectField selectField = (SelectField)
										  ((BinaryOperatorExpression)
										   expr).getSecondExpression();
				// we need tableAlias, and fieldName
				sqlString_.append(StringUtils.surroundWithQuotes(selectField.toString())
								  + SPACE);

			}

			// we return here for the special case of aggregates
			// since aggregates have different semantics for
			//
			//   SELECT COUNT(e) IS SYNONYMOUS TO SELECT COUNT(DISTINCT e)
			//
			// or
			//
			//   SELECT COUNT(customer.billing_address) IS NOT THE SAME AS
			//   SELECT COUNT(DISTINCT customer.billing_address)
			//
			return;
		} else {
			// Aggregate and subquery selects return above, so DISTINCT is only emitted for plain
			// selects.
			if (query_.hasDistinctResults()) {
				sqlString_.append("DISTINCT ");
			}

			if (tableAlias == null) {
				if (expr.isNavigationExpression()) {
					NavigationExpression navExpr =
						(NavigationExpression)expr;

					// We don't generate the usual constraints for
					// navigation type expression (in the WHERE
					// clause), so we process the expression here
					processPathExpr(navExpr);

					tableAlias =
						getTableAliasFromNavExpr(navExpr);
					fieldNames = navExpr.getFieldNames();
					// A select ending in a CMR field reads the compound foreign key columns from
					// the prefix table rather than joining to the sink table.
					if (navExpr.endsInCmrField()) {
						if (navExpr.hasMultipleNavigations()) {
							NavigationExpression prefixExpr = (NavigationExpression)
															  navExpr.clone();
							prefixExpr.removeLastExpression();
							tableAlias = getTableAliasFromNavExpr(prefixExpr);
						} else {
							tableAlias =
								getTableAliasFromIdentVar(
								navExpr.getFirstExpression());
						}
						CmrField cmr = navExpr.getLastExpressionCmr();
						String nextTable =
							getTableNameFromNavExpr(navExpr);
						buildSelectPkFields(tableAlias, cmr);
					} else {
						while (fieldNames.hasNext()) {
							String nextField = (String)fieldNames.next();
							// need tableAlias, and fieldName
							sqlString_.append(tableAlias +
											  PATH_EXPR_NAME_SEP +
											  StringUtils.surroundWithQuotes(nextField) +
											  SPACE);
							if (fieldNames.hasNext()) {
								sqlString_.append(", ");
							}
						}
					}
				} else {
					IdentificationVar identVar = (IdentificationVar)expr;
					// need tableAlias, and fieldNames
					tableAlias = getTableAliasFromIdentVar(identVar);
					buildSelectPkFields(tableAlias, identVar);

					//add the table to the FROM clause if it
					//is not specified there yet
					if (!fromClauseEntries_.containsKey(tableAlias)) {
						addTableToFromClause(identVar.getTableName(),
											 tableAlias);
					}

					//if this is select table variable of collection type
					//add join condition
					if (identVar.isCollectionIdentVar()) {
						addJoinCondition(identVar, tableAlias);
					}
				}
			}
		}
	}

	/**
	 * The FROM clause is built in init, so nothing is generated here.
	 */
	public void visitFromClause(FromClause fromClause) {}

	/**
	 * Processes all remaining expressions that are the child nodes
	 * of the WHERE clause.
	 */
	public void visitWhereClause(WhereClause whereClause) {
		// Redirects output so that the WHERE clause children write into the WHERE buffer.
		sqlString_ = whereString_;
		super.visitWhereClause(whereClause);
	}

	public void visitLikeExpression(OperatorExpression expression) {
		visitOperatorExpression(expression);
	}

	public void visitBetweenExpression(OperatorExpression expression) {
		visitOperatorExpression(expression);
	}

	public void visitEmptyCollectionExpression(OperatorExpression expression) {

		UnaryOperatorExpression emptyCollectionExpr = (
			UnaryOperatorExpression)expression;

		UnaryOperator emptyOperator = (UnaryOperator)
			emptyCollectionExpr.getOperator();

		NavigationExpression navExpr = (NavigationExpression)
									   emptyCollectionExpr.getExpression();

		String subQueryString = generateSubQuery(navExpr);

		sqlString_.append("( ");
		// IS_EMPTY becomes NOT EXISTS over the collection subquery; any other operator becomes
		// EXISTS.
		if (emptyOperator.equals(UnaryOperator.IS_EMPTY)) {
			sqlString_.append("NOT EXISTS ");
		} else {
			sqlString_.append("EXISTS ");
		}
		sqlString_.append("(" + subQueryString + ")");
		sqlString_.append(")");
	}

	/**
	 * @param expression <code>OperatorExpression</code> representing an
	 *        unary expression (is null/ is not null)
	 */
	public void visitNullComparisonExpression(OperatorExpression expression) {

		UnaryOperatorExpression nullCompExpr =
			(UnaryOperatorExpression)expression;
		UnaryOperator nullCompOperator =
			(UnaryOperator)nullCompExpr.getOperator();

		NavigationExpression navExpr =
			(NavigationExpression)nullCompExpr.getExpression();
		Expression lastExpr = navExpr.getLastExpression();

		// generate SQL that handles case where relationship
		// exists but slave table pk is null (e.g. like the
		// PO# case for the Order bean, we'd want
		// SELECT a from Account a WHERE a.order.poNum IS NULL
		// to return Account records where one of two things
		// happen: the Order record exists and poNum is null,
		// or the Order record does not exist
		StringBuffer sqlForIsNull = new StringBuffer();
		// Join conditions for the path go first and are ANDed with the null checks, and the result
		// is parenthesized as one term. With two fields and IS NULL this gives "(joins AND x.f1 IS
		// NULL AND x.f2 IS NULL )".
		processPathExpr(navExpr, sqlForIsNull);
		if (sqlForIsNull.length() > 0) {
			sqlForIsNull.append(" AND ");
		}

		// convenience variables which will be computed and then used
		// down below
		String tableAlias = null;
		// The first print string is the operator text written after each column.
		String operatorString = (String)nullCompExpr.getPrintStrings().next();
		// this is used both in the case when the main expression in the
		// NULL comparison expression is a CMR field (we use it to retrieve
		// the CMR field column information) and a CMP field (we use it
		// for the CMP field specific info)
		CmrField cmrField = null;
		Iterator fieldNames = null;
		Map inputFields = new HashMap();

		// perform the actual comparison taking into account the type of the
		// node in the parse tree
		if (navExpr.endsInCmpField()) {
			// if the "IS NULL" operator has a CMP field as the main
			// expression...
			tableAlias = getTableAliasFromNavExpr(navExpr);
			fieldNames = navExpr.getLastExpressionCmp().getFieldNames();
		} else if (navExpr.endsInCmrField()) {
			// if the "IS NULL" operator has a CMR field as the main
			// expression...
			cmrField = navExpr.getLastExpressionCmr();
			NavigationExpression prefixExpr =
				(NavigationExpression)navExpr.clone();
			prefixExpr.removeLastExpression();
			// there is actually a single expression before the CMR
			// => we can identify the table alias from the identification
			// variable in then command FROM clause
			if (prefixExpr.size() == 1) {
				tableAlias =
					getTableAliasFromIdentVar(prefixExpr.getFirstExpression());
				// this handles the degenerate case of comparing a 1-n or
				// n-1 relationship field with NULL
				// (e.g. a JOIN is involved)
			} else {
				tableAlias = getTableAliasFromNavExpr(prefixExpr);
			}

			// operate on the compound (cmr-field-name + "." + field-name)
			// column names
			List fkFields = new ArrayList();
			Iterator iter = cmrField.getSinkPrimaryKeyFieldNames();
			while (iter.hasNext()) {
				String pkField = (String)iter.next();
				String fkFieldName =
					EntityMetaData.buildCompoundName(cmrField.getName(),
													 pkField);
				fkFields.add(fkFieldName);
			}
			fieldNames = fkFields.iterator();
		} else {
			// we're comparing an unprefixed entity bean with NULL
			tableAlias = getTableAliasFromIdentVar(navExpr.getFirstExpression());
			fieldNames = navExpr.getFieldNames();
		}

		while (fieldNames.hasNext()) {
			String field = (String)fieldNames.next();
			sqlForIsNull.append(tableAlias + PATH_EXPR_NAME_SEP +
								StringUtils.surroundWithQuotes(field) + SPACE);
			// IS NULL for compound names
			sqlForIsNull.append(operatorString + SPACE);
			if (fieldNames.hasNext()) {
				sqlForIsNull.append("AND ");
			}
		}
		parenthesize(sqlForIsNull);
		sqlString_.append(sqlForIsNull.toString());
	}

	/**
	 * Helper function that generates the subquery string that retrieves
	 * fields from all columns in a collection field to determine primary
	 * key field existence in the collection.
	 */
	private String generateSubQuery(NavigationExpression navExpr) {

		/// we want SELECT m from Master m WHERE m.slaves IS <operator>
		IdentificationVar mainIdentVar = navExpr.getFirstExpression();

		Expression selectAll = new UnaryOperatorExpression(mainIdentVar,
			UnaryOperator.SELECT_ALL);

		return generateSubQuery(navExpr, new SelectClause(selectAll));
	}

	/**
	 * Helper function that generates the subquery string that retrieves
	 * fields from all columns in a collection field to determine primary
	 * key field existence in the collection.
	 */
	private String generateSubQuery(NavigationExpression navExpr,
		SelectClause selectClause) {

		EjbQLQuery subQuery = new EjbQLQuery(query_.getEntityMetaData(),
			query_.getQueryMetaData().getQueryMethodMetaData().getMethodName());

		IdentificationVar mainIdentVar = navExpr.getFirstExpression();

		subQuery.setSelectClause(selectClause);

		FromClause fromClause = subQuery.getFromClause();
		// The subquery ranges over the collection through a new collection variable whose name is
		// the main variable's name prefixed with "@_". The subquery's own init then adds the join
		// table and join conditions.
		fromClause.addIdentVar(new CollectionIdentificationVar("@_" +
			mainIdentVar.getName(), navExpr));

		// A separate generator starts its own temp alias numbering at 0 and writes into its own
		// buffers, so the outer query's state is not touched.
		CMP20JDBCGeneratorVisitor subQueryCodeGenerator =
			new CMP20JDBCGeneratorVisitor(subQuery);

		String subQueryString = (String)subQueryCodeGenerator.generate();

		return subQueryString;
	}

	public void visitInExpression(OperatorExpression expression) {

		BinaryOperatorExpression inExpr = (BinaryOperatorExpression)expression;
		BinaryOperator inOperator = (BinaryOperator)inExpr.getOperator();
		NavigationExpression navExpr =
			(NavigationExpression)inExpr.getFirstExpression();

		// at this point this could be an InparamStringAggregate or just
		// an IN_PARAM symbol, and we won't be able to tell the difference
		// until we examine the IN_PARAM token, so in order to keep things
		// simpler, we just delegate the determination of the node type
		// to the generator visitor (ourself)
		Expression stringAggregation = inExpr.getSecondExpression();

		visitNavigationExpression(navExpr);
		Iterator children = stringAggregation.getChildren(getTraversalType());
		// IN_STRINGS prints IN; every other operator prints NOT IN.
		sqlString_.append((inOperator.equals(BinaryOperator.IN_STRINGS) ? "IN" :
						   "NOT IN") + " " + "(");
		while (children.hasNext()) {
			Expression next = (Expression)children.next();
			// process the visitor child
			next.accept(this);
			if (children.hasNext()) {
				sqlString_.append(" , ");
			}
		}
		sqlString_.append(")");
	}

	/**
	 * Generates a MEMBER OF expression as IN subqueries over the
	 * foreign key fields of the collection relationship field.
	 *
	 * NOTE: the second expression of the MEMBER OF OperatorExpression
	 *       should evaluate to a CollectionIdentVar. However, we
	 *       don't bother type checking so we let this pass even
	 *       if we have two single-valued relationship fields.
	 */
	public void visitMemberOfExpression(OperatorExpression expression) {

		BinaryOperatorExpression memberOfExpr = (BinaryOperatorExpression)
			expression;
		BinaryOperator memberOfOperator = (BinaryOperator)expression.
			getOperator();

		Expression firstExpr = memberOfExpr.getFirstExpression();
		NavigationExpression secondExpr = (NavigationExpression)
			memberOfExpr.getSecondExpression();
		StringBuffer sqlForMemberOf = new StringBuffer();

		Iterator firstExprFieldNames = null;
		Iterator secondExprFieldNames = null;
		String firstExprTableAlias = null;
		Map inputFields = new HashMap();

		if (firstExpr.isNavigationExpression()) {
			NavigationExpression navExpr1 = (NavigationExpression)firstExpr;

			processPathExpr(navExpr1, sqlForMemberOf);

			if (navExpr1.endsInCmrField()) {
				CmrField cmrField = navExpr1.getLastExpressionCmr();

				NavigationExpression prefixExpr =
					(NavigationExpression)navExpr1.clone();
				prefixExpr.removeLastExpression();

				if (prefixExpr.size() == 1) {
					firstExprTableAlias =
						getTableAliasFromIdentVar(prefixExpr.getFirstExpression());
				} else {
					firstExprTableAlias = getTableAliasFromNavExpr(prefixExpr);
				}

				List fkFields = new ArrayList();
				Iterator iter = cmrField.getSinkPrimaryKeyFieldNames();
				while (iter.hasNext()) {
					String pkField = (String)iter.next();
					String fkFieldName =
						EntityMetaData.buildCompoundName(cmrField.getName(),
														 pkField);
					fkFields.add(fkFieldName);
					// Maps each compound foreign key name back to its plain primary key field.
					inputFields.put(fkFieldName, pkField);
				}

				firstExprFieldNames = fkFields.iterator();
			}
		} else if (firstExpr.isIdentificationVar()) {
			IdentificationVar identVar1 = (IdentificationVar)firstExpr;

			firstExprTableAlias = getTableAliasFromIdentVar(identVar1);
			firstExprFieldNames = identVar1.getFieldNames();
			if (identVar1.isCollectionIdentVar() &&
				!fromClauseEntries_.containsKey(firstExprTableAlias)) {
				addTableToFromClause(identVar1.getTableName(),
									 firstExprTableAlias);
				addJoinCondition(identVar1, firstExprTableAlias);
			}
		} else {
			// For an input parameter, its text stands in place of the table alias and the sink
			// primary key names give the columns.
			InputParam in = (InputParam)firstExpr;
			firstExprTableAlias = in.toString();
			firstExprFieldNames = secondExpr.getLastExpressionCmr().
				getSinkPrimaryKeyFieldNames();
		}

		CmrField collectionCmrField = secondExpr.getLastExpressionCmr();
		// the cmr field refers to a pk in the master table
		List fkFields = new ArrayList();
		Iterator iter = collectionCmrField.getSinkPrimaryKeyFieldNames();
		while (iter.hasNext()) {
			String pkField = (String)iter.next();
			String fkFieldName =
				EntityMetaData.buildCompoundName(collectionCmrField.getName(),
												 pkField);
			fkFields.add(fkFieldName);

		}
		secondExprFieldNames = fkFields.iterator();
		if (sqlForMemberOf.length() > 0) {
			sqlForMemberOf.append(" AND ");
		}

		// Column names from both sides advance together and pair by position. Each first-side
		// column gets its own IN or NOT IN subquery; with two key columns the output is "(x.c1 IN
		// (sub1) AND x.c2 IN (sub2))".
		while (firstExprFieldNames.hasNext()) {
			// An input parameter takes its fields unquoted, as ?1.field, like in a comparison.
			String firstExprFieldName = (String)firstExprFieldNames.next();
			sqlForMemberOf.append(firstExprTableAlias + PATH_EXPR_NAME_SEP +
								  (firstExpr.isInputParam() ? firstExprFieldName :
								   StringUtils.surroundWithQuotes(firstExprFieldName)) + " ");
			sqlForMemberOf.append(memberOfOperator.equals(BinaryOperator.
				MEMBER_OF) ? "IN " :
								  "NOT IN ");
			String fkFieldName = (String)secondExprFieldNames.next();
			SelectField selectField = new SelectField(fkFieldName);
			// Each subquery selects exactly one foreign key column of the collection relationship.
			Expression subQueryExpr = new BinaryOperatorExpression(secondExpr,
				selectField, BinaryOperator.SELECT_FIELD);
			if (query_.getQueryMetaData().getQueryMethodMetaData().getMethodName().equals(
				"findAliasesByQuery6")) {
				selectField = new SelectField(fkFieldName);
			}
			String subQuery = generateSubQuery(secondExpr, new SelectClause(
				subQueryExpr));
			sqlForMemberOf.append(parenthesize(subQuery));
			if (firstExprFieldNames.hasNext()) {
				sqlForMemberOf.append(" AND ");
			}
		}
		parenthesize(sqlForMemberOf);
		sqlString_.append(sqlForMemberOf.toString());
	}

	/** Outputs the navigation expression as SQL <table alias>.<field name> */
	public void visitNavigationExpression(NavigationExpression navigationExpr) {

		processPathExpr(navigationExpr);
		String tableAlias = getTableAliasFromNavExpr(navigationExpr);
		String fieldName =
			StringUtils.surroundWithQuotes((String)navigationExpr.getFieldNames().
			next());

		sqlString_.append(tableAlias);

		// The CMP navigation operator's print string separates the table alias from the column
		// name.
		sqlString_.append(NavigationOperator.CMP_OP.getPrintString());

		sqlString_.append(fieldName + SPACE);
	}

	/**
	 * Dispatches the processing of the child expressions to the
	 * appropriate visitXXX methods of the subclass. This method can be extended
	 * in a subclass to generate code that surrounds the processing of the
	 * expression operator's children (e.g. parentheses).
	 *
	 * @param operatorExpression the <code>OperatorExpression</code> to visit
	 */
	public void visitOperatorExpression(OperatorExpression operatorExpression) {

		Operator operator = operatorExpression.getOperator();
		Iterator operatorPrintStrings = operatorExpression.getPrintStrings();
		Iterator children = operatorExpression.getChildren(getTraversalType());

		sqlString_.append("(");

		// Functions use the JDBC escape syntax. For example a function with print string LENGTH
		// over one field gives "({fn LENGTH(alias.field ) })".
		if (operator.isFunction()) {
			String firstOperatorString = (String)operatorPrintStrings.next();
			sqlString_.append(ESCAPE_FUNCTION_BEGIN);
			sqlString_.append(firstOperatorString);
			sqlString_.append("(");
			while (children.hasNext()) {
				Expression next = (Expression)children.next();
				// process the visitor child
				next.accept(this);
				if (children.hasNext()) {
					sqlString_.append(" , ");
				}
			}
			sqlString_.append(") }");
		} else if (operator.isUnary()) {
			// unary operators have only one child expression
			UnaryOperator unaryOperator = (UnaryOperator)operator;
			Expression expression = (Expression)children.next();
			String firstOperatorString = (String)operatorPrintStrings.next();
			if (unaryOperator.isPreOperator()) {
				sqlString_.append(firstOperatorString + " ");
				// process the visitor child
				expression.accept(this);
			} else {
				// process the visitor child
				expression.accept(this);
				sqlString_.append(SPACE + firstOperatorString);
			}
		} else {

			// Equality between entity objects (an identification variable, or a path ending in a
			// CMR field on the left) is expanded column by column instead of printing the
			// operands.
			boolean persistentObjectComparison = false;
			if (operator.equals(BinaryOperator.EQUAL) ||
				operator.equals(BinaryOperator.NOT_EQUAL)) {

				BinaryOperatorExpression binaryOpExpr =
					(BinaryOperatorExpression)operatorExpression;
				Expression firstExpr = binaryOpExpr.getFirstExpression();
				Expression secondExpr = binaryOpExpr.getSecondExpression();
				if (firstExpr.isIdentificationVar() ||
					firstExpr.isNavigationExpression() &&
					((NavigationExpression)firstExpr).endsInCmrField()) {

					generatePersistentObjectComparisonSQL(
						binaryOpExpr);
					persistentObjectComparison = true;
				}
			}

			if (!persistentObjectComparison) {
				// binary operators have two child expressions
				while (children.hasNext()) {
					Expression next = (Expression)children.next();
					// process the visitor child
					next.accept(this);
					// Print strings are written between children only while some remain, so "a =
					// b" comes out as child, operator, child.
					if (operatorPrintStrings.hasNext()) {
						sqlString_.append(" " +
										  operatorPrintStrings.next() +
										  " ");
					}
				}
			}
		}

		sqlString_.append(")");
	}

	/**
	 * Terminal expression element in an EJBQL query.
	 */
	public void visitLiteral(Literal literal) {
		// Input parameters are written as their own text; other literals use their SQL form.
		if (literal.isInputParam()) {
			// prepared statement style parameters require no extra processing
			sqlString_.append(literal.toString() + SPACE);
		} else {
			sqlString_.append(literal.toSql() + SPACE);
		}
	}

	/**
	 * Terminal expression element in an EJBQL query.
	 */
	public void visitSymbol(Symbol symbol) {
		sqlString_.append(symbol.toSql() + SPACE);
	}

	//************************************************************************
	//                   Convenience methods
	//************************************************************************

	/**
	 * Helper method that returns a table alias for the given table
	 * but *does not* add a new join clause for it in the FROM clause.
	 */
	private String getTableAliasFromIdentVar(IdentificationVar identVar) {
		String tableAlias;
		if (identVar.isRangeIdentVar()) {
			// construct the alias for the SQL query
			tableAlias = StringUtils.surroundWithQuotes(identVar.getName());
		} else {
			CollectionIdentificationVar collectionIdentVar =
				(CollectionIdentificationVar)identVar;
			NavigationExpression navExpr =
				collectionIdentVar.getNavigationExpression();
			tableAlias = getTableAliasFromNavExpr(navExpr);
		}
		return tableAlias;
	}

	/**
	 * A path prefix without a recorded alias falls back to the quoted prefix itself.
	 */
	private String getTableAliasFromNavExpr(NavigationExpression navExpr) {
		String navExprPrefix = getNavExprPrefix(navExpr);
		String tableAlias = StringUtils.surroundWithQuotes(navExprPrefix);
		Expression lastExpr = navExpr.getLastExpression();
		if (tableAliasPaths_.containsKey(navExprPrefix)) {
			tableAlias = (String)tableAliasPaths_.get(navExprPrefix);
			/* some references to compound names are not pre-recorded
			       since they don't involve a traversal between database
			       tables */
		}
		return tableAlias;
	}

	private String getTableNameFromNavExpr(NavigationExpression navExpr) {
		String tableAlias = getTableAliasFromNavExpr(navExpr);
		// Returns null when the alias has no FROM entry.
		return (String)fromClauseEntries_.get(tableAlias);
	}

	/**
	 * Children alternate identification variable, operator, symbol. A trailing CMP field is
	 * dropped, so "a.customer.name" gives "a.customer", and a path ending in a CMR keeps it.
	 */
	private String getNavExprPrefix(NavigationExpression navigationExpr) {

		ListIterator children = navigationExpr.getChildren(getTraversalType());
		IdentificationVar identVar = (IdentificationVar)children.next();
		StringBuffer prefix = new StringBuffer(identVar.getName());
		while (children.hasNext()) {
			NavigationOperator nextOp = (NavigationOperator)children.next();
			Symbol nextSymbol = (Symbol)children.next();
			if (!children.hasNext() &&
				!nextSymbol.isCmrField()) {
				// a trailing CMP field is not part of the prefix
				continue;
			}
			prefix.append(PATH_EXPR_NAME_SEP + nextSymbol.getName());
		}
		return prefix.toString();
	}

	private void addNotNullChecks(NavigationExpression navExpr) {

		StringBuffer isNotNullCheckCode = new StringBuffer();
		String tableAlias = getTableAliasFromNavExpr(navExpr);
		Iterator fieldNames = null;
		if (navExpr.endsInCmrField()) {
			fieldNames = navExpr.getLastExpressionCmr().
						 getSinkPrimaryKeyFieldNames();
		} else {
			fieldNames = navExpr.getFieldNames();
		}
		String isNotNullOpStr = UnaryOperator.IS_NOT_NULL.getPrintString();
		while (fieldNames.hasNext()) {
			String next = (String)fieldNames.next();
			if (isNotNullCheckCode.length() > 0) {
				isNotNullCheckCode.append("AND ");
			}
			isNotNullCheckCode.append(tableAlias + PATH_EXPR_NAME_SEP +
									  next +
									  SPACE + isNotNullOpStr + SPACE);
		}
		parenthesize(isNotNullCheckCode);
		if (derivedConditionsString_.length() > 0) {
			derivedConditionsString_.append(" AND ");
		}
		derivedConditionsString_.append(isNotNullCheckCode.toString());
	}

	private void buildSelectPkFields(String tableAlias,
									 ExpressionBase base) {
		// Obtain the PKs
		Iterator iter = null;
		String cmrName = null;
		// base must be an IdentificationVar or a CmrField. For a CMR field, each column is the
		// compound of the CMR name and a sink primary key field.
		if (base instanceof IdentificationVar) {
			iter = ((IdentificationVar)base).getFieldNames();
		} else {
			iter = ((CmrField)base).getSinkPrimaryKeyFieldNames();
			cmrName = ((CmrField)base).getName();
		}
		while (iter.hasNext()) {
			String fieldName = (String)iter.next();
			sqlString_.append(tableAlias + PATH_EXPR_NAME_SEP);
			if (cmrName != null) {
				sqlString_.append(StringUtils.surroundWithQuotes(EntityMetaData.
					buildCompoundName(cmrName, fieldName)));
			} else {
				sqlString_.append(StringUtils.surroundWithQuotes(fieldName));
			}
			if (iter.hasNext()) {
				sqlString_.append(" , ");
			}
		}
	}

	private void generateJoin(String sourceTable,
							  String sourceColumn,
							  String sinkTable,
							  String sinkColumn,
							  StringBuffer buffer) {
		// Writes "sourceTable.sourceColumn = sinkTable.sinkColumn", preceded by " AND " when the
		// buffer already holds a condition.
		if (buffer.length() > 0) {
			buffer.append(" AND ");
		}
		buffer.append(sourceTable + PATH_EXPR_NAME_SEP + sourceColumn);
		buffer.append(" = ");
		buffer.append(sinkTable + PATH_EXPR_NAME_SEP + sinkColumn);
	}

	private void generatePersistentObjectComparisonSQL(BinaryOperatorExpression
		binaryOpExpr) {

		Expression firstExpr = binaryOpExpr.getFirstExpression();
		Expression secondExpr = binaryOpExpr.getSecondExpression();

		String tableAlias1 = null;
		String tableAlias2 = null;
		// Empty iterators are the defaults, so a side that sets no names adds no columns.
		Iterator fieldNames1 = new HashSet().iterator();
		Iterator fieldNames2 = new HashSet().iterator();
		Map inputFields = new HashMap();
		// a = b
		StringBuffer pObjCompSql = new StringBuffer();
		// migh be produced by navigation expressions
		StringBuffer joins = new StringBuffer();

		if (firstExpr.isNavigationExpression()) {
			NavigationExpression navExpr1 = (NavigationExpression)firstExpr;

			if (navExpr1.endsInCmrField()) {
				CmrField cmrField = navExpr1.getLastExpressionCmr();

				// operate on the compound (cmr-field-name + "." + field-name)
				// column names
				List fkFields = new ArrayList();
				Iterator iter = cmrField.getSinkPrimaryKeyFieldNames();
				while (iter.hasNext()) {
					String pkField = (String)iter.next();
					String fkFieldName =
						EntityMetaData.buildCompoundName(cmrField.getName(),
														 pkField);
					fkFields.add(fkFieldName);
					inputFields.put(fkFieldName, pkField);
				}
				fieldNames1 = fkFields.iterator();
				// need to make sure that join is generated
				cmrField.setUsedInJoin(false);
				processPathExpr(navExpr1, joins);
				NavigationExpression prefixExpr =
					(NavigationExpression)navExpr1.clone();
				prefixExpr.removeLastExpression();

				if (prefixExpr.size() == 1) {
					tableAlias1 =
						getTableAliasFromIdentVar(prefixExpr.getFirstExpression());
				} else {
					tableAlias1 =
						getTableAliasFromNavExpr(prefixExpr);
				}
			} else {
				// use the least prefixed navigation expression
				fieldNames1 = navExpr1.getFieldNames();
				tableAlias1 = getTableAliasFromNavExpr(navExpr1);
			}
		} else {
			IdentificationVar identVar1 = (IdentificationVar)firstExpr;
			tableAlias1 = getTableAliasFromIdentVar(identVar1);
			fieldNames1 = identVar1.getFieldNames();
			/* collect join conditions */
			if (identVar1.isCollectionIdentVar() &&
				!fromClauseEntries_.containsKey(tableAlias1)) {
				addTableToFromClause(identVar1.getTableName(),
									 tableAlias1);
				addJoinCondition(identVar1, tableAlias1);
			}
		}

		if (secondExpr.isNavigationExpression()) {
			NavigationExpression navExpr2 = (NavigationExpression)secondExpr;

			if (navExpr2.endsInCmrField()) {
				CmrField cmrField = navExpr2.getLastExpressionCmr();
				// operate on the compound (cmr-field-name + "." + field-name)
				// column names
				List fkFields = new ArrayList();
				Iterator iter = cmrField.getSinkPrimaryKeyFieldNames();
				while (iter.hasNext()) {
					String pkField = (String)iter.next();
					String fkFieldName =
						EntityMetaData.buildCompoundName(cmrField.getName(),
														 pkField);
					fkFields.add(fkFieldName);
				}

				fieldNames2 = fkFields.iterator();
				// need to make sure that join is generated
				cmrField.setUsedInJoin(false);
				processPathExpr(navExpr2, joins);

				NavigationExpression prefixExpr =
					(NavigationExpression)navExpr2.clone();
				prefixExpr.removeLastExpression();

				if (prefixExpr.size() == 1) {
					tableAlias2 =
						getTableAliasFromIdentVar(prefixExpr.getFirstExpression());
				} else {
					tableAlias2 =
						getTableAliasFromNavExpr(prefixExpr);
				}

			} else {
				fieldNames2 = navExpr2.getFieldNames();
				processPathExpr(navExpr2, joins);
				tableAlias2 = getTableAliasFromNavExpr(navExpr2);
			}
		} else if (secondExpr.isIdentificationVar()) {
			IdentificationVar identVar2 = (IdentificationVar)secondExpr;
			tableAlias2 = getTableAliasFromIdentVar(identVar2);
			fieldNames2 = identVar2.getFieldNames();
			/* collect join conditions */
			if (identVar2.isCollectionIdentVar() &&
				!fromClauseEntries_.containsKey(tableAlias2)) {
				addTableToFromClause(identVar2.getTableName(),
									 tableAlias2);
				addJoinCondition(identVar2, tableAlias2);
			}
		}
		String operatorString = (String)binaryOpExpr.getPrintStrings().next();
		int fieldCount = 0;
		// Runs while either side still has names, but always calls next() on the first side, so
		// the first side must yield at least as many names as the second. When the second side is
		// an input parameter, its iterator stays empty and only the first side drives the loop.
		while (fieldNames1.hasNext() || fieldNames2.hasNext()) {
			if (fieldCount > 0) {
				pObjCompSql.append("AND ");
			}
			fieldCount++;
			// a is substituted with a null check
			// b is substituted with a parameter and
			//    the fields associated with it
			String nextField1 = (String)fieldNames1.next();
			pObjCompSql.append(tableAlias1 + PATH_EXPR_NAME_SEP +
							   StringUtils.surroundWithQuotes(nextField1) +
							   SPACE);
			pObjCompSql.append(operatorString + SPACE);
			// NULL place holder for a PO is a an
			// InputParam actually that we handle
			// specially
			if (tableAlias2 == null) {
				// tableAlias2 stays null only when the second expression is neither a navigation
				// expression nor an identification variable, which this cast takes to be an input
				// parameter.
				InputParam in = (InputParam)secondExpr;
				// need to add type information for input params
				in.addField(nextField1);
				pObjCompSql.append(in.toString());
				// need to qualify with the paramField property
				// for interface types
				if (in.isLocalInterface() || in.isRemoteInterface()) {
					String fieldName = (String)inputFields.get(nextField1);
					if (fieldName == null) {
						fieldName = nextField1;
					}
					pObjCompSql.append(PATH_EXPR_NAME_SEP + fieldName);
				}
				pObjCompSql.append(SPACE);
			} else {
				String nextField2 = (String)fieldNames2.next();
				pObjCompSql.append(tableAlias2 + PATH_EXPR_NAME_SEP +
								   StringUtils.surroundWithQuotes(nextField2) +
								   SPACE);
			}
		}
		// A multi-column comparison is grouped first so that its ANDed columns stay together
		// before any join conditions are appended.
		if (fieldCount > 1) {
			parenthesize(pObjCompSql);
		}
		if (joins.length() > 0) {
			pObjCompSql.append(" AND " + joins.toString());
		}
		// The whole comparison, joins included, becomes one parenthesized term of the enclosing
		// expression.
		parenthesize(pObjCompSql);
		sqlString_.append(pObjCompSql.toString());
	}

	private String generateTempTableAlias() {
		// Gives "@tmp0", "@tmp1", and so on, quoted. The counter restarts at 0 on every init.
		String tempTableAlias = TEMP_ALIAS_ROOT + tempTableAliasIndex_;
		tempTableAliasIndex_++;
		return StringUtils.surroundWithQuotes(tempTableAlias);
	}

	private String parenthesize(String buffer) {
		return "(" + buffer + ")";
	}

	private void parenthesize(StringBuffer buffer) {
		// An empty buffer stays empty, so no "()" is produced.
		if (buffer.length() > 0) {
			buffer.insert(0, "(");
			buffer.append(")");
		}
	}

	private void addTableToFromClause(String tableName,
									  String tableAlias) {
		if (fromString_.length() > 0) {
			fromString_.append(" , ");
		} else {
			// " FROM " is written only before the first table; later tables are separated by " ,
			// ".
			fromString_.insert(0, " FROM ");
		}
		fromString_.append(StringUtils.surroundWithQuotes(tableName));
		// Prevents a doubled space when the table name already ends in one.
		if (!tableName.endsWith(" ")) {
			fromString_.append(" ");
		}
		// Only aliased tables are recorded in fromClauseEntries_, keyed by alias.
		if (tableAlias != null) {
			fromString_.append(tableAlias + " ");
			fromClauseEntries_.put(tableAlias, tableName);
		}
	}

	private void addDerivedCondition(String condition) {
		// Derived conditions are ANDed together in the order they were added.
		if (derivedConditionsString_.length() > 0) {
			derivedConditionsString_.append(" AND ");
		}
		derivedConditionsString_.append(condition);
	}

	/**
	 * Adds the derived join condition between the table of a collection
	 * identification variable and the join table of its relationship.
	 */
	private void addJoinCondition(IdentificationVar identVar,
								  String identAlias) {

		NavigationExpression nav =
			((CollectionIdentificationVar)identVar).getNavigationExpression();
		String cmrFieldName = nav.getLastExpressionCmr().getName();
		String exprPath = getNavExprPrefix(nav);
		StringBuffer join = new StringBuffer();
		String joinTableAlias =
			(String)joinTableAliasPaths_.get(exprPath);
		// Each field of the variable's table equals the join table column whose name compounds the
		// CMR name with that field. The join table alias must have been recorded by init for this
		// path.
		Iterator iter = identVar.getFieldNames();
		while (iter.hasNext()) {
			// SELECT addr -> SELECT addr.id
			// "selectedAddress.id = e2@tmp0_.address_id"
			String nextField = (String)iter.next();
			String columnName =
				StringUtils.surroundWithQuotes(nextField);
			String joinSinkColumnName =
				StringUtils.surroundWithQuotes(EntityMetaData.
				buildCompoundName(cmrFieldName, nextField));
			generateJoin(identAlias, columnName,
						 joinTableAlias, joinSinkColumnName, join);
		}
		addDerivedCondition(parenthesize(join.toString()));
	}

}
