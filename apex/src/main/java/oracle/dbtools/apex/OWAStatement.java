/*
 * Holds the anonymous PL/SQL blocks that drive the OWA web toolkit for a request, one enum
 * constant per block, each carrying a prebuilt callable Statement and its encoded text. The nested
 * holder class builds every Statement once with StatementsProvider's call builder, which appends
 * the SQL and then declares each named bind with its Java type and direction. The INIT variants
 * load request headers into the CGI environment and reset the htp buffer. GET_PAGE collects what
 * htp has buffered, and the DOWNLOAD variants fetch a body that wpg_docload has set up for
 * download.
 */
package oracle.dbtools.apex;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.jdbc.OracleBfile;

public enum OWAStatement {

	DOWNLOAD_BFILE(Statements.DOWNLOAD_BFILE_STMT),
	DOWNLOAD_BLOB(Statements.DOWNLOAD_BLOB_STMT),
	GET_PAGE(Statements.GET_PAGE_STMT),
	INIT(Statements.INIT_STMT),
	INIT_APEX(Statements.INIT_APEX_STMT),
	INIT_OUT(Statements.INIT_OUT_STMT),
	INIT_OUT_DEBUG(Statements.INIT_OUT_STMT_DEBUG);

	/**
	 * Encodes the statement once per constant, so text() hands back the same precomputed string on
	 * every call.
	 */
	private OWAStatement(Statement stmt) {
		this.stmt = stmt;
		this.text = Statement.encode(stmt);
	}

	public Statement stmt() {
		return this.stmt;
	}

	public String text() {
		return this.text;
	}

	private final Statement stmt;
	/**
	 * Derived from stmt in the constructor rather than stored independently.
	 */
	private final transient String text;

	/**
	 * Private holder whose static fields are built once, when this class is first initialized by
	 * the enum constants that reference them.
	 */
	private static final class Statements {

		private Statements() {
		}

		/**
		 * Asks wpg_docload for the pending BFILE locator, opens it with dbms_lob.fileopen, and
		 * returns the opened locator through :content.
		 */
		private static final String        DOWNLOAD_BFILE_SQL = "declare l_bfile bfile; begin wpg_docload.get_download_bfile(p_bfile=>l_bfile); dbms_lob.fileopen(l_bfile); :content := l_bfile; end;";
		/**
		 * The declared name must match the :content bind in the SQL, and the value comes back as
		 * an OracleBfile.
		 */
		private static final Statement     DOWNLOAD_BFILE_STMT = StatementsProvider.getInstance().call().append(DOWNLOAD_BFILE_SQL).parameter("content", OracleBfile.class, ParameterAccess.OUT).build();

		/**
		 * Binds the download BLOB straight to :content, with no local variable or open step.
		 */
		private static final String        DOWNLOAD_BLOB_SQL = "begin wpg_docload.get_download_blob(p_blob=>:content); end;";
		private static final Statement     DOWNLOAD_BLOB_STMT = StatementsProvider.getInstance().call().append(DOWNLOAD_BLOB_SQL).parameter("content", InputStream.class, ParameterAccess.OUT).build();
	
		/**
		 * Passes nlns as the requested line count and loops over the count GET_PAGE leaves in it,
		 * concatenating nonempty lines into a 32767-byte buffer. l_buff starts null, so lengthb is
		 * null and the test is false, sending the first line to the buffer. When buffer plus line
		 * would exceed 32766 bytes (e.g. 30000 + 3000), the buffer is appended to a temporary CLOB
		 * created on first need, and the line starts a new buffer. If a CLOB exists, the leftover
		 * is flushed into it and :text is emptied; otherwise a value_error on :text also spills
		 * the buffer into a CLOB.
		 */
		private static final String        GET_PAGE_SQL = "declare\n nlns        number := 99999999999;\n l_clob      CLOB;\n lines       htp.htbuf_arr;\n l_buff      varchar2(32767);\n l_clob_init boolean:= false;\n l_file      varchar2(5);\n l_doc_info  varchar2(1000);\nbegin\n OWA.GET_PAGE(lines, nlns);\n if (nlns > 0) then\n  for i in 1..nlns loop\n   if (length(lines(i)) > 0) then\n    if ((lengthb(l_buff) + lengthb(lines(i)))  > 32766) then\n     if (NOT l_clob_init) then\n      dbms_lob.createtemporary(l_clob, TRUE);\n      dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n      l_clob_init:=true;\n     end if;\n     dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n     l_buff := lines(i);\n    else\n     l_buff := l_buff || lines(i);\n    end if;\n   end if;\n  end loop;\n end if;\n if (l_clob_init) then\n  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n  l_buff := '';\n end if;\n begin\n  :text := l_buff;\n exception when value_error then\n  if (not l_clob_init) then\n   dbms_lob.createtemporary(l_clob, true);\n   dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n   l_clob_init:=true;\n  end if;\n  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n end;\n :lob := l_clob;\n if (wpg_docload.is_file_download) then\n  l_file:='TRUE';\n  wpg_docload.get_download_file(l_doc_info);\n else\n  l_file := 'FALSE';\n end if;\n :is_file := l_file;\n :doc_info := l_doc_info;\nend;";
		/**
		 * These OUT names must match the binds in GET_PAGE_SQL. lob stays null when no CLOB was
		 * created, and is_file is the string 'TRUE' or 'FALSE'.
		 */
		private static final Statement     GET_PAGE_STMT = StatementsProvider.getInstance().call().append(GET_PAGE_SQL).parameter("text", String.class, ParameterAccess.OUT).parameter("lob", Reader.class, ParameterAccess.OUT).parameter("is_file", String.class, ParameterAccess.OUT).parameter("doc_info", String.class, ParameterAccess.OUT).build();

		/**
		 * Loads the header name and value arrays into the CGI environment, then resets htp and
		 * sets its buffer length.
		 */
		private static final String        INIT_SQL="declare\n nm owa.vc_arr := :header_names;\n vl owa.vc_arr := :header_values;\nbegin\n owa.init_cgi_env( :num_headers, nm, vl );\n htp.init;\n htp.HTBUF_LEN := 63;\nend;";
		/**
		 * Same setup as INIT, then reads patch_applied from apex_release into a local only.
		 * name_resolve raises when that object cannot be resolved, and the when-others handler
		 * swallows any error, leaving l_patch at 'N'.
		 */
		private static final String        INIT_APEX_SQL="declare\n nm owa.vc_arr := :header_names;\n vl owa.vc_arr := :header_values;\n l_patch varchar2(10) := 'N'; \n schema  VARCHAR2(30); \n part1   VARCHAR2(30); \n part2   VARCHAR2(30); \n dblink  VARCHAR2(30); \n part1_type  NUMBER(10); \n object_num  NUMBER(10); \nbegin\n owa.init_cgi_env( :num_headers, nm, vl );\n htp.init;\n htp.HTBUF_LEN := 63;\n  declare\n   l_sql varchar(200) := 'select patch_applied from apex_release';\n   begin\n    dbms_utility.name_resolve('APEX_RELEASE', 0, schema, part1, part2, dblink, part1_type, object_num);\n    execute immediate l_sql into l_patch;\n   exception\n    when others then\n     null;\n   end;\nend;";
		/**
		 * Same as INIT_APEX, except that l_patch is returned through :patch, which is therefore
		 * 'N' whenever the lookup fails.
		 */
		private static final String        INIT_OUT_SQL="declare\n nm owa.vc_arr := :header_names;\n vl owa.vc_arr := :header_values;\n l_patch varchar2(10) := 'N'; \n schema  VARCHAR2(30); \n part1   VARCHAR2(30); \n part2   VARCHAR2(30); \n dblink  VARCHAR2(30); \n part1_type  NUMBER(10); \n object_num  NUMBER(10); \nbegin\n owa.init_cgi_env( :num_headers, nm, vl );\n htp.init;\n htp.HTBUF_LEN := 63;\n  declare\n   l_sql varchar(200) := 'select patch_applied from apex_release';\n   begin\n    dbms_utility.name_resolve('APEX_RELEASE', 0, schema, part1, part2, dblink, part1_type, object_num);\n    execute immediate l_sql into l_patch;\n   exception\n    when others then\n     null;\n   end;\n :patch := l_patch;\nend;";
		/**
		 * Same as INIT_OUT, and also returns the session id from sys_context through :sid.
		 */
		private static final String        INIT_OUT_SQL_DEBUG="declare\n nm owa.vc_arr := :header_names;\n vl owa.vc_arr := :header_values;\n l_patch varchar2(10) := 'N'; \n schema  VARCHAR2(30); \n part1   VARCHAR2(30); \n part2   VARCHAR2(30); \n dblink  VARCHAR2(30); \n part1_type  NUMBER(10); \n object_num  NUMBER(10); \nbegin\n owa.init_cgi_env( :num_headers, nm, vl );\n htp.init;\n htp.HTBUF_LEN := 63;\n :sid := sys_context('USERENV','SID');\n  declare\n   l_sql varchar(200) := 'select patch_applied from apex_release';\n   begin\n    dbms_utility.name_resolve('APEX_RELEASE', 0, schema, part1, part2, dblink, part1_type, object_num);\n    execute immediate l_sql into l_patch;\n   exception\n    when others then\n     null;\n   end;\n :patch := l_patch;\nend;";
		/**
		 * num_headers is bound as an Integer alongside the two parallel String arrays of names and
		 * values.
		 */
		private static final Statement     INIT_STMT = StatementsProvider.getInstance().call().append(INIT_SQL).parameter("num_headers", Integer.class, ParameterAccess.IN).parameter("header_names", String[].class, ParameterAccess.IN).parameter("header_values", String[].class, ParameterAccess.IN).build();
		private static final Statement     INIT_APEX_STMT = StatementsProvider.getInstance().call().append(INIT_APEX_SQL).parameter("num_headers", Integer.class, ParameterAccess.IN).parameter("header_names", String[].class, ParameterAccess.IN).parameter("header_values", String[].class, ParameterAccess.IN).build();
		private static final Statement     INIT_OUT_STMT = StatementsProvider.getInstance().call().append(INIT_OUT_SQL).parameter("num_headers", Integer.class, ParameterAccess.IN).parameter("header_names", String[].class, ParameterAccess.IN).parameter("header_values", String[].class, ParameterAccess.IN).parameter("patch", String.class, ParameterAccess.OUT).build();
		/**
		 * Adds OUT binds for sid and patch after the three IN binds that every INIT variant
		 * shares.
		 */
		private static final Statement     INIT_OUT_STMT_DEBUG = StatementsProvider.getInstance().call().append(INIT_OUT_SQL_DEBUG).parameter("num_headers", Integer.class, ParameterAccess.IN).parameter("header_names", String[].class, ParameterAccess.IN).parameter("header_values", String[].class, ParameterAccess.IN).parameter("sid", String.class, ParameterAccess.OUT).parameter("patch", String.class, ParameterAccess.OUT).build();
	}

}
