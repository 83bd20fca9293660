/*
 * Maps each comment of a file to the declaration that holds it, by walking type, anonymous class,
 * method and field declarations and testing the comment spans against each one. Later visits
 * overwrite earlier ones, and nested declarations are visited after their containers, so a free
 * comment ends up under the innermost enclosing declaration. getMapping inverts the result into
 * declaration to comments.
 */
package com.allenex.memoria.importer.jdt.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * A visitor which associates the comments of a file with the declarations
 * that contain them.
 * 
 */
public class FileCommentVisitor extends ASTVisitor {

	private final List<Comment> allComments;
	private final Map<Comment, ASTNode> mapping = new HashMap<Comment, ASTNode>();

	public FileCommentVisitor(List<Comment> allComments) {
		this.allComments = allComments;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		try {
			checkAllComments(node);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Comments with a parent, such as a Javadoc attached to a declaration, go straight to that
	 * parent; others must lie strictly inside the node, e.g. a node spanning 100 to 200 takes a
	 * comment at 110 of length 20 but not one starting at 100.
	 */
	private void checkAllComments(ASTNode node) {
		for (Comment comment : allComments) {
			if (comment.getParent() == null) {
				if (comment.getStartPosition() > node.getStartPosition()
						&& comment.getStartPosition() + comment.getLength() < node
								.getStartPosition()
								+ node.getLength()) {
					mapping.put(comment, node);
				}

			} else {
				mapping.put(comment, comment.getParent());
			}
		}
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		checkAllComments(node);
		return true;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		checkAllComments(node);
		return true;
	}

	@Override
	public boolean visit(FieldDeclaration node) {
		checkAllComments(node);
		return true;
	}

	public Map<ASTNode, List<Comment>> getMapping() {
		return reverseMapping();
	}

	/**
	 * Rebuilt on each call; a comment outside every visited declaration appears in no list, and
	 * list order follows the hash map's iteration.
	 */
	private Map<ASTNode, List<Comment>> reverseMapping() {
		Map<ASTNode, List<Comment>> reverseMap = new HashMap<ASTNode, List<Comment>>();
		for (Comment comment : mapping.keySet()) {
			ASTNode node = mapping.get(comment);
			List<Comment> comments = reverseMap.get(node);
			if (comments == null) {
				comments = new ArrayList<Comment>();
			}
			comments.add(comment);
			reverseMap.put(node, comments);
		}
		return reverseMap;

	}

}
