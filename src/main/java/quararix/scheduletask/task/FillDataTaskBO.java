/*
 * Holds the data source, schema and table ids of a task that fills table data, and moves them
 * between the execution context, an XML document and a generated script. toXml writes the three
 * ids as inputs under task/parameters with the script in CDATA, and parseXml reads the same tags
 * back. Version "2.0" embeds a script built by generateScript, which passes only the table id to a
 * "fillData" call; any other version stores a one-line template script. Both constructors call the
 * private init so the ids are never null.
 */
package quararix.scheduletask.task;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.net.sf.json.JSONUtils;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;
import quararix.util.XmlUtility;

/**
 * 回写数据任务的业务对象
 * @see Task
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", "datasrcid", "schema", "tableid" })
public class FillDataTaskBO extends TaskBO {
	
    /**
     * 数据源ID
     */
	private String datasrcid;
    /**
     * Schema名称
     */
	private String schema;
	/**
	 * 表ID
	 */
	private String tableid;

	// Each name is a tag that both toXml writes and parseXml looks up.
	protected final static String PARAM_DATASRC_ID = "datasrcid";
	protected final static String PARAM_SCHEMA_NAME = "schema";
	protected final static String PARAM_TABLE_ID = "tableid";

	
	/**
	 * 构造回写数据的TaskBO。
	 * @param task 任务对象
	 */
	public FillDataTaskBO(Task task) {
		super(task);
		init();
	}

	/**
	 * 构造回写数据的TaskBO。
	 * @param name 任务名称
	 * @param alias 任务别名
	 * @param desc 任务描述
	 */
	public FillDataTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}
	
    // Private, so it is not overridable, unlike ExportReportTaskBO.init; it only replaces nulls
    // with empty strings, so toXml and generateScript never receive a null id.
    private void init() {
        if (this.datasrcid == null) {
            this.datasrcid = "";
        }
        if (this.schema == null) {
            this.schema = "";
        }
        if (this.tableid == null) {
            this.tableid = "";
        }
    }
	
	@Override
    protected void handleInputParams() {
        // The context keys differ from the field names, for example datasrcid goes in as
        // "datasrcId" and schema as "schemaName".
        context.put("datasrcId", datasrcid);
        context.put("schemaName", schema);
        context.put("tableId", tableid);
    }

    @Override
    protected void handleOutputParams() {
    }

    @Override
    protected String makeTemplateScript() {
        StringBuilder template = new StringBuilder();
        // The template script only builds ETLComponentEx with connector and context and calls
        // fillTableData, so it uses the context entries set in handleInputParams.
        template.append("new ETLComponentEx(connector, context).fillTableData();\n");
        return template.toString();
    }
    
    @Override
    protected void parseXml(Document xmldoc) {
        // The document's first child must be the task element; the script comes from the first
        // CDATA child of script, and templateString is left unchanged if there is none.
        Element root = (Element) xmldoc.getFirstChild();
        /*
         * 获取script
         */
        Element scriptElem = (Element) root.getElementsByTagName("script").item(0);
        NodeList nl = scriptElem.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node temp = nl.item(i);
            if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {// CDATA节点
                this.templateString = XmlUtility.getTextContent(temp);
                break;
            }
        }
        
        /*
         * 获取inputs
         */
        Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
        Element inputElem = (Element) paramElem.getElementsByTagName("inputs").item(0);

        // All three input elements must exist, because item(0) returns null for a missing tag and
        // the getAttribute calls below would throw NullPointerException.
        Element datasrc = (Element) inputElem.getElementsByTagName(PARAM_DATASRC_ID).item(0);
        Element schemaElem = (Element) inputElem.getElementsByTagName(PARAM_SCHEMA_NAME).item(0);
        Element table = (Element) inputElem.getElementsByTagName(PARAM_TABLE_ID).item(0);
        
        this.datasrcid = datasrc.getAttribute("value");
        this.schema = schemaElem.getAttribute("value");
        this.tableid = table.getAttribute("value");
    }
    
    /**
     * 将Java对象转换为XML对象
     * @param version 生成脚本的版本
     */
    @Override
    protected Document toXml(String version) {
        Document doc = null;
        doc = XmlUtility.newDocument();
        // 一个元素作为这个doc的顶层
        Element root = doc.createElement("task");
        doc.appendChild(root);

        Element scriptElem = doc.createElement("script");
        Element paramsElem = doc.createElement("parameters");
        root.appendChild(scriptElem);
        root.appendChild(paramsElem);

        Node cdataNode = null;
        
        // version must be non-null; only "2.0" marks the root and stores the generated script,
        // while other values store the template script and update templateString.
        if(version.equals("2.0")) { // 生成2.0版本的脚本
            root.setAttribute("version", "2.0");
            cdataNode = doc.createCDATASection(generateScript());
        } else { // 创建模板脚本
            this.templateString = makeTemplateScript();
            cdataNode = doc.createCDATASection(this.templateString);
        }
        scriptElem.appendChild(cdataNode);

        Element inputElem = doc.createElement("inputs");
        Element outputElem = doc.createElement("outputs");

        Element datasrc = doc.createElement(PARAM_DATASRC_ID);
        Element schemaElem = doc.createElement(PARAM_SCHEMA_NAME);
        Element table = doc.createElement(PARAM_TABLE_ID);

        // Every id is written as a value attribute with src="static", the form parseXml reads
        // back.
        datasrc.setAttribute("src", "static");
        datasrc.setAttribute("value", this.datasrcid);

        schemaElem.setAttribute("src", "static");
        schemaElem.setAttribute("value", this.schema);
        
        table.setAttribute("src", "static");
        table.setAttribute("value", this.tableid);
        
        inputElem.appendChild(datasrc);
        inputElem.appendChild(schemaElem);
        inputElem.appendChild(table);
        paramsElem.appendChild(inputElem);
        paramsElem.appendChild(outputElem);

        return doc;
    }
    
    @Override
    protected String generateScript() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        // Only the table id reaches the 2.0 script, as a quoted string literal; the data source
        // and schema are kept in XML and context but not written here.
        sb.append("execute(\"fillData\", {\n");
        sb.append("  connector: connector,\n");
        sb.append("  tableId: ");
        JSONUtils.quote(tableid, sb);
        sb.append("\n");
        sb.append("});\n");

        return sb.toString();
    }

    /**
     * 获取任务类型。
     * @return 任务类型
     */
    public TaskType getType() {
        return TaskType.FILLDATA;
    }

    /**
     * 获取数据任务对应的数据源id.
     * @return 数据源Id
     */
	public String getDatasrcid() {
		return datasrcid;
	}

    /**
     * 设置数据任务对应的数据源id.
     * @param datasrcid 数据源Id
     */
	public void setDatasrcid(String datasrcid) {
		this.datasrcid = datasrcid;
	}

    /**
     * 获取数据任务对应的表id.
     * @return 表Id
     */
	public String getTableid() {
		return tableid;
	}

    /**
     * 设置数据任务对应的表id.
     * @param tableid 表Id
     */
	public void setTableid(String tableid) {
		this.tableid = tableid;
	}

    /**
     * 获取数据任务对应的Schema.
     * @return Schema名称
     */
	public String getSchema() {
		return schema;
	}

    /**
     * 设置数据任务对应的Schema.
     * @param schema Schema名称
     */
	public void setSchema(String schema) {
		this.schema = schema;
	}
}
