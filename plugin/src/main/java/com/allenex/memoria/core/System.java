/*
 * Roots the model: a system owns subsystems, which own packages and their files. getEntities walks
 * that tree into one ordered list without duplicates. group and getTestGroup filter a metamodel
 * group's members by whether their file lies under a test folder. getPage turns group sizes,
 * duplication results and severities into an HTML page, which is cached through HtmlPageCleaner,
 * so the model should be complete before the first getPage call.
 */
package com.allenex.memoria.core;

import com.allenex.duplication.DuplicationChain;
import com.allenex.duplication.SuffixTreeProcessor;
import com.allenex.infusion.plugins.util.SeverityMap;
import com.allenex.memoria.utils.HtmlPageCleaner;
import com.allenex.metameta.abstractions.entities.GroupEntity;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.links.ILinkVisitor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The analysed system: its subsystems hold its packages, their files and what these declare.
 */
public class System extends NamedModelElement {

	public Languages theLanguage;

	private final List<Subsystem> subsystems = new ArrayList<Subsystem>();

	private int systemId;

	public System(String name) {
		super(name);
	}

	public void addSubsystem(Subsystem subsystem) {
		if (!subsystems.contains(subsystem)) {
			subsystems.add(subsystem);
		}
	}

	public List<Subsystem> getSubsystems() {
		return subsystems;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	/**
	 * The files of the system and the types, methods and global functions they hold.
	 */
	public List<NamedModelElement> getEntities() {
		// A LinkedHashSet drops an entity reached twice, such as a file listed by two packages,
		// and keeps the order of the first visit.
		LinkedHashSet<NamedModelElement> entities = new LinkedHashSet<NamedModelElement>();
		for (Subsystem subsystem : subsystems) {
			for (Package aPackage : subsystem.getPackages()) {
				for (File file : aPackage.getFiles()) {
					entities.add(file);
					addTypes(file.getTypes(), entities);
					entities.addAll(file.getMethodDefinitions());
					entities.addAll(file.getModule().getFunctions());
				}
			}
		}
		return new ArrayList<NamedModelElement>(entities);
	}

	private void addTypes(List<Type> types, LinkedHashSet<NamedModelElement> entities) {
		for (Type type : types) {
			// add returns false for a data abstraction already collected, so its methods and
			// nested types are walked only once. Types that are not data abstractions are skipped.
			if (type instanceof DataAbstraction && entities.add((DataAbstraction) type)) {
				entities.addAll(((DataAbstraction) type).getMethods());
				addTypes(((DataAbstraction) type).getTypes(), entities);
			}
		}
	}

	/**
	 * The registered group of this name, without the test code.
	 */
	public GroupEntity getGroup(String name) {
		return group(name, false);
	}

	/**
	 * The registered group of this name, of the test code only: what lies in a folder named test
	 * or tests.
	 */
	public GroupEntity getTestGroup(String name) {
		return group(name, true);
	}

	private GroupEntity group(String name, boolean test) {
		List<NamedModelElement> elements = new ArrayList<NamedModelElement>();
		// get(name) returns null for a name not registered in the metamodel, and the loop then
		// throws NullPointerException.
		for (NamedModelElement element : MetaModel.instance().getGroups().get(name).apply(this)) {
			// A file is matched by its own path, and any other element by the file of its
			// location.
			File file = element instanceof File ? (File) element : element.getLocation().getFile();
			// Backslashes become slashes and a slash is put in front, so "test\Foo.c" becomes
			// "/test/Foo.c" and a top-level test folder matches too.
			String path = "/" + file.getPath().replace('\\', '/');
			// The test flag picks one side. With false, "/src/a.c" is kept and "/src/test/a.c" is
			// dropped; with true it is the reverse. A folder such as "testing" matches neither
			// pattern.
			if ((path.contains("/test/") || path.contains("/tests/")) == test) {
				elements.add(element);
			}
		}
		return new GroupEntity(name, elements);
	}

	/**
	 * The system's result page: its language, the size and LOC of each group, its significant
	 * duplications and the entities with design problems, linked by the link visitor. Rendered
	 * once for a model.
	 */
	@SuppressWarnings("unchecked")
	public String getPage(ILinkVisitor linkVisitor) {
		// A page stored earlier for this system is returned as is, without rebuilding.
		String page = HtmlPageCleaner.getPage(this);
		if (page != null) {
			return page;
		}
		StringBuilder html = new StringBuilder("<html><body>\n<h1>" + getName() + "</h1>\n");
		html.append("<p>Language: ").append(theLanguage).append("</p>\n<table>\n");
		html.append("<tr><th>Group</th><th>Size</th><th>LOC</th></tr>\n");
		for (String group : MetaModel.instance().getGroups().keySet()) {
			GroupEntity entity = getGroup(group);
			// LOC is summed over the group's entities and cast to an int, which drops any
			// fraction.
			html.append("<tr><td>").append(group).append("</td><td>").append(entity.size()).append("</td><td>")
					.append(((Double) entity.getProperty("LOC").aggregate("sum").getValue()).intValue())
					.append("</td></tr>\n");
		}
		html.append("</table>\n<h2>Significant Duplication</h2>\n<ul>\n");
		// Chains are gathered into a set, so a chain equal to one already gathered from another
		// entity is listed once.
		LinkedHashSet<DuplicationChain> chains = new LinkedHashSet<DuplicationChain>();
		for (NamedModelElement entity : getEntities()) {
			if (entity.getResult(SuffixTreeProcessor.DUPLICATION) != null) {
				chains.addAll((List<DuplicationChain>) entity.getResult(SuffixTreeProcessor.DUPLICATION));
			}
		}
		// Each item shows both ends of a chain as links, then its length in lines and its name.
		for (DuplicationChain chain : chains) {
			html.append("<li>").append(linkVisitor.visit(chain.getFirst())).append(" ~ ")
					.append(linkVisitor.visit(chain.getSecond())).append(": ").append(chain.getLength())
					.append(" lines (").append(chain.getName()).append(")</li>\n");
		}
		html.append("</ul>\n<h2>Design problems</h2>\n<ul>\n");
		// Severities come from the shared SeverityMap, not from this system's entities, so every
		// element held there is listed.
		for (Map.Entry<NamedModelElement, Integer> severity : SeverityMap.getInstance().getSeverities().entrySet()) {
			html.append("<li>").append(linkVisitor.visit(severity.getKey())).append(": severity ")
					.append(severity.getValue()).append("</li>\n");
		}
		page = html.append("</ul>\n</body></html>\n").toString();
		// Stores the page so that later calls return it without building it again.
		HtmlPageCleaner.putPage(this, page);
		return page;
	}
}
