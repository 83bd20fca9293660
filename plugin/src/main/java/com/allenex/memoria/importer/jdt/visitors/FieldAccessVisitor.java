/*
 * Records, for each field named in a visited subtree, the source spans where it is read or
 * written, tagging each span with the kind of receiver that qualifies it. process stores the
 * enclosing element and starts traversal. visit(SimpleName) resolves each name to a field element,
 * falling back to code assist when no binding exists, and handleJavaElement classifies the name by
 * its parent node and appends a location. Receivers met along the way are found in, or added to,
 * the shared model repository, and members from class files are attached to the unknown class.
 * Results build up across process calls in two maps read through the getters.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.IEntityWithLocation;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.LocationWithReceiver;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NamedModelElement;
import com.allenex.memoria.core.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.ThisExpression;

/**
 * A visitor which collects field accesses. All access evidences are gathered in
 * a list which is linked to the field. Access evidence does not necessarily
 * mean actual access to the field but it outlines a point in code where it is
 * most probable that a field is read or written to.
 */
public class FieldAccessVisitor extends ASTVisitor {

	/**
	 * Every recorded location per field, in traversal order; the entry is created on the field's
	 * first access and grows with each later one.
	 */
	private Map<IField, List<Location>> accessedVariables = new HashMap<IField, List<Location>>();
	/**
	 * The write locations of each written field, out of its locations in accessedVariables.
	 */
	private Map<IField, List<Location>> writtenVariables = new HashMap<IField, List<Location>>();
	/**
	 * Set by process before traversal; each created location takes its file from this element, so
	 * visiting without process leaves it unset.
	 */
	private IEntityWithLocation enclosingElement;

	/**
	 * Local variables keyed by the variable id of their declaring binding, used to turn a local
	 * that qualifies a field name into a receiver.
	 */
	private final HashMap<Integer, Variable> localToMethod;
	private ICompilationUnit compilationUnit;

	public FieldAccessVisitor(HashMap<Integer, Variable> localToMethod,
			ICompilationUnit compilationUnit) {
		this.localToMethod = localToMethod;
		this.compilationUnit = compilationUnit;
	}

	/**
	 * Returning false for an unresolved name stops descent below it, while resolved names and
	 * declaration names keep the traversal going; any exception is printed and true is then
	 * returned.
	 */
	@Override
	public boolean visit(SimpleName node) {

		try {
			if (node.resolveBinding() == null) {
				if (SystemVisitor.useJavaCodeAssist) {
					// Code assist is asked at the end offset of the name with zero length, e.g. a
					// name at 120 of length 4 selects at 124; only a single IField answer is used,
					// and any other answer is dropped.
					IJavaElement[] elements = compilationUnit.codeSelect(node
							.getStartPosition()
							+ node.getLength(), 0);
					if (elements != null && elements.length == 1
							&& elements[0] instanceof IField) {
						handleJavaElement(node, (IField) elements[0]);
					}
				}
				return false;
			} else {
				// Declaration names resolve too, so they are filtered here or each field
				// declaration would count as an access of its own field.
				if (node.isDeclaration())
					// indicates that it is part of the declaration and not an
					// access
					return true;

				else if (node.resolveBinding() instanceof IVariableBinding) {
					IVariableBinding variableBinding = (IVariableBinding) node
							.resolveBinding();
					if (variableBinding.isField()) {
						// The declaration of the binding is used so that a field seen through a
						// parameterized type maps to the one declared field element.
						IVariableBinding variableDeclaration = variableBinding
								.getVariableDeclaration();
						if (variableDeclaration.getDeclaringClass() != null) {
							IJavaElement element = variableDeclaration
									.getJavaElement();
							if (element != null) {
								handleJavaElement(node, element);
							}

						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds one location for the name from its parent (a qualified name, a field access
	 * expression or anything else), stores it under the field and, if the name is an assignment
	 * target, also in the written map.
	 */
	private void handleJavaElement(SimpleName node, IJavaElement element) {
		List<Location> currentAccesses = accessedVariables.get(element);
		if (currentAccesses == null)
			currentAccesses = new ArrayList<Location>();

		if (node.getParent() instanceof QualifiedName) {
			QualifiedName parent = (QualifiedName) node.getParent();

			// When the name is the last segment, e.g. b in a.b, the qualifier a becomes the
			// receiver; when the name is a itself, the access is recorded with no receiver.
			if (parent.getQualifier() instanceof Name) {
				Name qualifier = (Name) parent.getQualifier(); // the relevant
																// top level
																// identifier in
																// a qualified
																// name
				if (qualifier != node) {

					// For qualified names where the first part is a
					// variable or field, inside a class or a method, the
					// second part can be resolved to a member. For the time
					// being, to make sure we do not miss the thing, we create a
					// receiver. So <expression> "." <any name> can be a member
					// identifier.
					IBinding resolveBinding = qualifier.resolveBinding();
					// Only qualifiers that resolve to variables get a receiver; type, package or
					// unresolved qualifiers fall to UNKNOWN_RECEIVER below.
					if (resolveBinding != null
							&& resolveBinding instanceof IVariableBinding) {
						// just to be sure that it is not the field || enum ||
						// class || package qualified name
						IVariableBinding variableBinding = (IVariableBinding) qualifier
								.resolveBinding();

						if (variableBinding.isField()
								|| variableBinding.isEnumConstant()) {
							// the cases when the qualifier is a field in the
							// class
							if (variableBinding.isField()) {
								IVariableBinding variableDeclaration = variableBinding
										.getVariableDeclaration();
								if (variableDeclaration.getDeclaringClass() != null) {
									IJavaElement qualifierElement = variableDeclaration
											.getJavaElement();
									// Looks up the qualifying field's attribute by handle
									// identifier and creates it when missing; if that field lives
									// in a class file, the new attribute is also added to the
									// unknown class so it still has an owner.
									Attribute existentAttribute = DefaultModelRepository
											.getModelRepository()
											.findAttribute(
													qualifierElement
															.getHandleIdentifier());
									if (existentAttribute == null) {
										existentAttribute = DefaultModelRepository
												.getModelRepository()
												.addAttribute(
														qualifierElement
																.getHandleIdentifier(),
														new Attribute(
																qualifierElement
																		.getElementName()));
										if (qualifierElement
												.getAncestor(IJavaElement.CLASS_FILE) != null) {

											com.allenex.memoria.core.Class.getUnknownClass()
													.addAttribute(
															existentAttribute);
										}
									}

									// The same find-or-create step, applied to the accessed field
									// itself.
									Attribute existentReceiver = DefaultModelRepository
											.getModelRepository()
											.findAttribute(
													element
															.getHandleIdentifier());
									if (existentReceiver == null) {
										existentReceiver = DefaultModelRepository
												.getModelRepository()
												.addAttribute(
														element
																.getHandleIdentifier(),
														new Attribute(
																element
																		.getElementName()));

										if (element
												.getAncestor(IJavaElement.CLASS_FILE) != null) {

											com.allenex.memoria.core.Class.getUnknownClass()
													.addAttribute(
															existentReceiver);
										}
									}

									// The location pairs the qualifier's attribute, passed as
									// element, with the accessed field's attribute, passed as
									// receiver, over the name's span.
									currentAccesses
											.add(createVariableReceiverLocation(
													node.getStartPosition(),
													node.getStartPosition()
															+ node.getLength(),
													existentAttribute,
													existentReceiver));
								}
							}
						} else {
							// A local qualifier is matched to its model variable through the
							// variable id of its declaration, the key used by localToMethod.
							int variableId = variableBinding
									.getVariableDeclaration().getVariableId();

							Variable existingVariable = localToMethod
									.get(variableId);
							Attribute existentReceiver = DefaultModelRepository
									.getModelRepository().findAttribute(
											element.getHandleIdentifier());
							if (existentReceiver == null) {
								existentReceiver = DefaultModelRepository
										.getModelRepository()
										.addAttribute(
												element.getHandleIdentifier(),
												new Attribute(element
														.getElementName()));
								if (element
										.getAncestor(IJavaElement.CLASS_FILE) != null)
									com.allenex.memoria.core.Class.getUnknownClass().addAttribute(
											existentReceiver);
							}

							// existentReceiver is non-null after the find-or-create above, so the
							// choice here turns on whether the local variable is known.
							if (existingVariable != null
									&& existentReceiver != null) {
								currentAccesses
										.add(createVariableReceiverLocation(node
												.getStartPosition(), node
												.getStartPosition()
												+ node.getLength(),
												existingVariable,
												existentReceiver));
							} else {
								// the qualifying local variable is not known
								currentAccesses.add(createLocation(node
										.getStartPosition(), node
										.getStartPosition() + node.getLength(),
										Location.Kind.UNKNOWN_RECEIVER));
							}
						}
					} else {
						// the qualifier does not resolve to a variable

						currentAccesses.add(createLocation(node
								.getStartPosition(), node.getStartPosition()
								+ node.getLength(),
								Location.Kind.UNKNOWN_RECEIVER));
					}
				} else {
					currentAccesses.add(createLocation(
							node.getStartPosition(),
							node.getStartPosition() + node.getLength(),
							Location.Kind.NO_RECEIVER)); // just that we know
															// this is an access
				}
			} else {
				currentAccesses.add(createLocation(node.getStartPosition(), node
						.getStartPosition()
						+ node.getLength(), Location.Kind.NO_RECEIVER));

			}

		} else if (node.getParent() instanceof FieldAccess) {
			Expression expression = ((FieldAccess) node.getParent())
					.getExpression();
			// Expressions such as this.f get THIS_SUPER_RECEIVER without touching the repository.
			if ((expression instanceof ThisExpression)
					|| (expression instanceof SuperFieldAccess)) {
				currentAccesses.add(createLocation(node.getStartPosition(),
						node.getStartPosition() + node.getLength(),
						Location.Kind.THIS_SUPER_RECEIVER));
			} else if (expression instanceof MethodInvocation) {
				// For an expression like getX().f, the invoked method, found or created by handle
				// identifier as the attributes are, becomes the element of the location with the
				// field as receiver; an unresolved method gives UNKNOWN_RECEIVER.
				IBinding methodResolveBinding = ((MethodInvocation) expression)
						.getName().resolveBinding();
				if (methodResolveBinding != null) {
					IJavaElement methodJavaElement = methodResolveBinding
							.getJavaElement();
					com.allenex.memoria.core.Method existingMethod = DefaultModelRepository
							.getModelRepository().findMethod(
									methodJavaElement.getHandleIdentifier());
					if (existingMethod == null) {
						existingMethod = DefaultModelRepository
								.getModelRepository().addMethod(
										methodJavaElement.getHandleIdentifier(),
										new Method(methodJavaElement
												.getElementName()));
						if (methodJavaElement
								.getAncestor(IJavaElement.CLASS_FILE) != null) {
							com.allenex.memoria.core.Class
									.getUnknownClass().addMethod(
											existingMethod);
						}
					}
					Attribute existentReceiver = DefaultModelRepository
							.getModelRepository().findAttribute(
									element.getHandleIdentifier());
					if (existentReceiver == null) {
						existentReceiver = DefaultModelRepository
								.getModelRepository().addAttribute(
										element.getHandleIdentifier(),
										new Attribute(element.getElementName()));
						if (element.getAncestor(IJavaElement.CLASS_FILE) != null) {
							com.allenex.memoria.core.Class.getUnknownClass()
									.addAttribute(existentReceiver);
						}
					}
					currentAccesses
							.add(createVariableReceiverLocation(node
									.getStartPosition(), node
									.getStartPosition() + node.getLength(),
									existingMethod, existentReceiver));
				} else {
					currentAccesses.add(createLocation(
							node.getStartPosition(),
							node.getStartPosition() + node.getLength(),
							Location.Kind.UNKNOWN_RECEIVER)); // unknown access
																// type
				}
			} else {
				currentAccesses.add(createLocation(
						node.getStartPosition(),
						node.getStartPosition() + node.getLength(),
						Location.Kind.UNKNOWN_RECEIVER)); // unknown access type
			}
		} else {
			// A bare name such as f, or a name under any other parent, counts as an access with no
			// receiver.
			currentAccesses.add(createLocation(node.getStartPosition(), node
					.getStartPosition()
					+ node.getLength(), Location.Kind.NO_RECEIVER)); // we
																		// know
																		// this
																		// is
																		// an
																		// access
		}

		// The list is put back every time because a list created above is not yet in the map; the
		// key is cast to IField.
		accessedVariables.put((IField) element, currentAccesses);

		// Any assignment operator counts, so "f += 1" is a write. ASTNode.equals is identity, so
		// the name, or the field access "this.f" around it, must be the left-hand side node itself.
		if (node.getParent() instanceof Assignment) {
			if (((Assignment) node.getParent()).getLeftHandSide().equals(node)) {
				// The write entry is the location just appended, the same object held in
				// accessedVariables, so both maps share it.
				writtenVariables.computeIfAbsent((IField) element, written -> new ArrayList<Location>()).add(currentAccesses.get(currentAccesses.size() - 1));
			}
		} else if (node.getParent() instanceof FieldAccess
				&& ((FieldAccess) node.getParent()).getParent() instanceof Assignment
				&& ((Assignment) ((FieldAccess) node.getParent()).getParent()).getLeftHandSide().equals(node.getParent())) {
			// For this.f = x the name's parent is the FieldAccess, so the test climbs one level to
			// reach the assignment.
			writtenVariables.computeIfAbsent((IField) element, written -> new ArrayList<Location>()).add(currentAccesses.get(currentAccesses.size() - 1));
		}
	}

	/**
	 * Builds a LocationWithReceiver in the enclosing element's file; endChar is start plus length,
	 * so a 5-character name at 40 spans 40 to 45.
	 */
	private Location createVariableReceiverLocation(int startChar, int endChar,
			NamedModelElement element, NamedModelElement receiver) {

		Location location = new LocationWithReceiver(enclosingElement
				.getLocation().getFile(), element, receiver);
		location.setStartChar(startChar);
		location.setEndChar(endChar);
		return location;
	}

	/**
	 * Same span as above, but with only a receiver kind and no model elements.
	 */
	private Location createLocation(int startChar, int endChar, Location.Kind kind) {

		Location location = new Location(enclosingElement.getLocation()
				.getFile(), kind);
		location.setStartChar(startChar);
		location.setEndChar(endChar);
		return location;
	}

	/**
	 * Returns the live map, so later process calls keep changing what a caller holds.
	 */
	public Map<IField, List<Location>> getAccessedVariables() {
		return accessedVariables;
	}

	public Map<IField, List<Location>> getWrittenVariables() {
		return writtenVariables;
	}

	/**
	 * The enclosing element has to be stored before accept, because every location built during
	 * traversal reads its file; the maps are not cleared between calls.
	 */
	public void process(ASTNode node, IEntityWithLocation enclosingElement) {
		this.enclosingElement = enclosingElement;
		node.accept(this);
	}

}
