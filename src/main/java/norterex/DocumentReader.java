package norterex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a settings XML document. Each element is named by its "name" attribute, else its tag; its "kind" attribute tells
 * an object ("obj", with an optional "id"), a reference ("ref", with the id in "ref"), a collection, or, when missing, a scalar
 * whose text is its value.
 */
final class DocumentReader {
	private final DocNode root;

	private DocumentReader(@NotNull DocNode root) {
		this.root = root;
	}

	@NotNull
	static DocumentReader read(@NotNull Path path) throws FileNotFoundException, SettingsParseException {
		try (InputStream in = new FileInputStream(path.toFile())) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, so no DTD and no external or expanding entities are
			// ever read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new DocumentReader(toNode(factory.newDocumentBuilder().parse(in).getDocumentElement()));
		}
		catch (FileNotFoundException e) {
			// Rethrown unchanged so callers can tell a missing file from bad content; it must come
			// before the IOException clause, as it is a subclass.
			throw e;
		}
		catch (IOException | SAXException | ParserConfigurationException e) {
			throw new SettingsParseException(path + ": " + e.getMessage());
		}
	}

	@NotNull
	public DocNode getRoot() {
		return root;
	}

	@NotNull
	private static DocNode toNode(@NotNull Element element) {
		String name = element.hasAttribute("name") ? element.getAttribute("name") : element.getTagName();
		String type = element.getAttribute("type");
		List<DocNode> children = new ArrayList<>();
		// Only element children are kept: text, comments and other nodes are skipped.
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element childElement) {
				children.add(toNode(childElement));
			}
		}
		// getAttribute returns "" for an absent attribute, which is what selects the scalar case.
		return switch (element.getAttribute("kind")) {
			case "" -> new ScalarNode(name, type, element.getTextContent());
			// A missing id gives null, so it stays distinct from an id attribute that is present
			// but empty.
			case "obj" -> new ObjectNode(name, type, children, element.hasAttribute("id") ? element.getAttribute("id") : null);
			case "ref" -> new RefNode(name, type, element.getAttribute("ref"));
			default -> new DocNode(name, type, element.getAttribute("kind"), children);
		};
	}
}
