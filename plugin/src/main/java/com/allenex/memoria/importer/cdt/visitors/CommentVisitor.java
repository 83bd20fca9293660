package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.rewrite.commenthandler.ASTCommenter;
import org.eclipse.cdt.internal.core.dom.rewrite.commenthandler.NodeCommentMap;

/**
 * This class finds the comment locations(start, and end) of a node in the AST.
 */
public class CommentVisitor {

	private static IASTTranslationUnit oldTranslationUnit;

	private static NodeCommentMap currentNodeCommentMap;

	private static IASTComment[] currentTUComments;

	private static void update(IASTTranslationUnit rootNode) {
		currentTUComments = rootNode.getComments();
		currentNodeCommentMap = ASTCommenter.getCommentedNodeMap(rootNode);
		oldTranslationUnit = rootNode;
	}

	private static boolean needsUpdate(IASTTranslationUnit rootNode) {
		return !rootNode.equals(oldTranslationUnit);
	}

	/**
	 * Computes all the comments associated to and contained in a node and returns
	 * Location(s) associated with them
	 * Operation: for each new root, get NodeCommentMap
	 * For each node, get comments associated to it or contained within its bounds
	 *
	 * @param rootNode the translation unit the node belongs to
	 * @param node the node whose comments are collected
	 * @param file the file the locations refer to
	 * @return the locations of the comments
	 */
	public static List<Location> extractComments(IASTTranslationUnit rootNode,
			IASTNode node, File file) {
		ArrayList<Location> commentList = new ArrayList<Location>();
		// Nodes without a file location get an empty list.
		if (node.getFileLocation() == null) {
			return commentList;
		}
		// A set is used because a comment can be found both by position and through the map; each
		// yields one location.
		Set<IASTComment> uniqueComments = new HashSet<IASTComment>();
		// The comment list and node comment map are cached per translation unit. They are rebuilt
		// only when a different root arrives, so repeated calls for nodes of one unit reuse them.
		if (needsUpdate(rootNode)) {
			update(rootNode);
		}
		for (IASTComment astComment : currentTUComments) {
			// Comments from included files are skipped; only the unit's own file counts.
			if (astComment.isPartOfTranslationUnitFile()) {
				int commentStart = astComment.getFileLocation().getNodeOffset();
				int nodeStart = node.getFileLocation().getNodeOffset();
				int commentStop =
						astComment.getFileLocation().getNodeOffset()
								+ astComment.getFileLocation().getNodeLength();
				int nodeStop = node.getFileLocation().getNodeOffset()
						+ node.getFileLocation().getNodeLength();
				// If comment is contained within the bounds of node
				if (commentStart > nodeStart && commentStop < nodeStop) {
					uniqueComments.add(astComment);
				}
			}
		}
		uniqueComments.addAll(currentNodeCommentMap.getAllCommentsForNode(node));

		for (IASTComment iastComment : uniqueComments) {
			if (iastComment.isPartOfTranslationUnitFile()) {
				Location commentLocation = new Location(file);
				commentLocation.setStartChar(iastComment.getFileLocation().getNodeOffset());
				commentLocation.setEndChar(iastComment.getFileLocation().getNodeOffset()
						+ iastComment.getFileLocation().getNodeLength());
				commentList.add(commentLocation);
			}
		}
		commentList.trimToSize();
		return commentList;
	}

}
