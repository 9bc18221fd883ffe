// Stand-in for the host server's catalog tree: nodes are the rows of t_restree in the repository.
// Every user may use every node that exists. Its export, import and copy of catalog packages hand
// each element to the first registered exporter, importer or duplicator that accepts it.
package quararix.catalogtree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.repository.AbstractDAO;
import quararix.repository.IResource;
import quararix.state.IStateModule;
import quararix.util.CommonErrorCode;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class CatalogTreeModule implements ICatalogTreeModule {
	private static final String COLUMNS = "c_resid, c_resname, c_resalias, c_restype, c_pid, c_resdesc";
	final Map<String, AbstractDAO<?, ?>> daos = new LinkedHashMap<String, AbstractDAO<?, ?>>();
	final Set<String> folderTypes = new HashSet<String>();
	final Set<String> nonChildTypes = new HashSet<String>();
	final List<Importer> importers = new ArrayList<Importer>();
	final List<Exporter> exporters = new ArrayList<Exporter>();
	final List<Duplicator> duplicators = new ArrayList<Duplicator>();
	private final IStateModule stateModule;

	public CatalogTreeModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void registerDAO(String type, AbstractDAO<?, ?> dao) {
		daos.put(type, dao);
	}

	public void registerFolderType(String type) {
		folderTypes.add(type);
	}

	public void registerNonChildElementType(String type) {
		nonChildTypes.add(type);
	}

	public void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	public void registerDuplicator(Duplicator duplicator) {
		duplicators.add(duplicator);
	}

	/** Runs one statement with the values as its parameters; answers the rows for a query. */
	public static List<Object[]> execute(String sql, Object... values) {
		try (Connection conn = ConnectionPool.getInstance().getConnection(null);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			List<Object[]> rows = new ArrayList<Object[]>();
			if (!ps.execute())
				return rows;
			try (ResultSet rs = ps.getResultSet()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private List<CatalogElement> elements(String where, Object... values) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (Object[] r : execute("select " + COLUMNS + " from t_restree where " + where + " order by c_order, c_resid", values))
			result.add(new CatalogElement((String) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4], (String) r[5]));
		return result;
	}

	public CatalogElement getCatalogElementById(String id) {
		List<CatalogElement> found = elements("c_resid = ?", id);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<CatalogElement> getRootElements() {
		return elements("c_pid is null");
	}

	public List<CatalogElement> getAllChildren(String id) {
		return elements("c_pid = ?", id);
	}

	/** The nodes from the root down to the node itself. */
	public List<CatalogElement> getCatalogElementPath(String id) {
		LinkedList<CatalogElement> path = new LinkedList<CatalogElement>();
		for (CatalogElement e = getCatalogElementById(id); e != null; e = e.getParentId() == null ? null : getCatalogElementById(e.getParentId()))
			path.addFirst(e);
		return path;
	}

	public boolean isCatalogElementAccessible(String id, String purviewType) {
		return getCatalogElementById(id) != null;
	}

	public void assertAccessible(String id, PurviewType purviewType) {
		if (!isCatalogElementAccessible(id, purviewType.getName()))
			throw new QuararixException(CommonErrorCode.OBJECT_NOT_FOUND_ERROR).setDetail(id);
	}

	public ICatalogElement createFolder(String parentId, String name, String alias, String desc, String image, boolean hidden) {
		String id = UUIDGenerator.generate();
		insert(parentId, id, name, alias, desc, "DEFAULT_TREENODE", 0);
		return getCatalogElementById(id);
	}

	public void createResourceNode(String parentId, IResource resource, String type) {
		createResourceNode(parentId, resource, type, 0);
	}

	public void createResourceNode(String parentId, IResource resource, String type, int order) {
		insert(parentId, resource.getId(), resource.getName(), resource.getAlias(), resource.getDesc(), type, order);
	}

	private void insert(String parentId, String id, String name, String alias, String desc, String type, int order) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		execute("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_resdesc, c_created, c_lastmodified, c_owner) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				id, name, alias == null ? name : alias, parentId, type, order, desc, now, now,
				stateModule == null ? null : stateModule.getCurrentUser().getId());
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		execute("update t_restree set c_resalias = ?, c_resdesc = ?, c_lastmodified = ? where c_resid = ?", alias, desc,
				new Timestamp(System.currentTimeMillis()), id);
	}

	public void updateCatalogElementImage(String id, String image) {
		execute("update t_restree set c_image = ? where c_resid = ?", image, id);
	}

	public String getOwnerUser(String id) {
		List<Object[]> rows = execute("select c_owner from t_restree where c_resid = ?", id);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** Marks the node as changed, so that it is indexed again. */
	public void addDocument(String id) {
		execute("update t_restree set c_lastmodified = ? where c_resid = ?", new Timestamp(System.currentTimeMillis()), id);
	}

	/** The element and everything under it as one XML package. */
	public String exportPackage(String id) throws Exception {
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		java.io.StringWriter out = new java.io.StringWriter();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement("", "", "package", new AttributesImpl());
		exportElement(getCatalogElementById(id), handler);
		handler.endElement("", "", "package");
		handler.endDocument();
		return out.toString();
	}

	/** Accepted elements go to their exporter; folders are written with their children. */
	private void exportElement(CatalogElement element, TransformerHandler handler) throws SAXException {
		for (Exporter exporter : exporters) {
			if (exporter.accept(element)) {
				exporter.export(element, handler);
				return;
			}
		}
		List<CatalogElement> children = getAllChildren(element.getId());
		if (children.isEmpty() && !folderTypes.contains(element.getType()) && !"DEFAULT_TREENODE".equals(element.getType()))
			return;
		AttributesImpl attrs = new AttributesImpl();
		for (String[] a : new String[][] { { "id", element.getId() }, { "name", element.getName() }, { "alias", element.getAlias() },
				{ "type", element.getType() }, { "desc", element.getDesc() } })
			XmlUtility.addAttribute(attrs, a[0], a[1]);
		handler.startElement("", "", "FOLDER", attrs);
		for (CatalogElement child : children)
			exportElement(child, handler);
		handler.endElement("", "", "FOLDER");
	}

	/**
	 * Recreates the package under the folder parentId (null: the roots): folders are kept or made
	 * with their ids, then the elements are imported type by type, in the order the modules
	 * registered their DAOs, so that what an element refers to is there first. Answers the number of
	 * elements imported.
	 */
	/** The element an importer is handed for the roots: its id is null, the parent id of a root. */
	private static final CatalogElement ROOTS = new CatalogElement(null, "", "", "FOLDER", null, null);

	public int importPackage(String xml, String parentId) {
		List<Object[]> items = new ArrayList<Object[]>();
		collect(XmlUtility.parse(xml).getDocumentElement(), parentId, items);
		List<String> order = new ArrayList<String>(daos.keySet());
		items.sort((a, b) -> Integer.compare(rank(order, (Element) a[0]), rank(order, (Element) b[0])));
		int count = 0;
		for (Object[] item : items) {
			ImportResourceItem resource = new ImportResourceItem((Element) item[0]);
			for (Importer importer : importers) {
				if (importer.accept(resource)) {
					importer.importResource(resource, item[1] == null ? ROOTS : getCatalogElementById((String) item[1]));
					count++;
					break;
				}
			}
		}
		return count;
	}

	private static int rank(List<String> order, Element element) {
		int i = order.indexOf(element.getTagName());
		return i < 0 ? order.size() : i;
	}

	private void collect(Element parent, String parentId, List<Object[]> items) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("FOLDER")) {
				if (getCatalogElementById(e.getAttribute("id")) == null)
					insert(parentId, e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("alias"), e.getAttribute("desc"), e.getAttribute("type"), 0);
				collect(e, e.getAttribute("id"), items);
			} else {
				items.add(new Object[] { e, parentId });
			}
		}
	}

	/** Copies the element into the folder through the first duplicator that accepts it. */
	public String duplicate(String srcId, String toFolderId, String name, String alias, String desc) {
		CatalogElement src = getCatalogElementById(srcId);
		for (Duplicator duplicator : duplicators)
			if (duplicator.accept(src))
				return duplicator.duplicate(getCatalogElementById(toFolderId), src, name, alias, desc);
		throw new QuararixException(CommonErrorCode.OBJECT_NOT_FOUND_ERROR).setDetail(srcId);
	}
}
