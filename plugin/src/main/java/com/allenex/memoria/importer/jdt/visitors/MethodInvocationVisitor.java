/*
 * Records, for one method or other AST node, every call it makes, each with the character range of
 * the called name or type and the kind of receiver. Calls that resolve to a JDT method are grouped
 * by IMethod. Calls that do not resolve are recorded under a model Method keyed by the bare name.
 * process must be called first, because it sets the node that bounds the traversal and the
 * enclosing element whose file every location refers to. While classifying calls, the visitor
 * registers callee methods, field receivers and receiver methods in the model repository, keyed by
 * JDT handle identifier. Those that come from class files are attached to the unknown class.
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
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;

public class MethodInvocationVisitor extends ASTVisitor {

    /**
     * Maps each resolved callee to the locations of all its calls, in visit order.
     */
    private Map<IMethod, List<Location>> collectionOfCalledMethods;
    /**
     * Set by process; it is the only method declaration whose body is entered.
     */
    private ASTNode theMethod;
    private IEntityWithLocation enclosingElement;
    /**
     * Maps a local variable or parameter id, as given by a variable binding, to its model
     * Variable, and is used to find local receivers.
     */
    private final HashMap<Integer, Variable> localToMethod;
    private final ICompilationUnit iCompilationUnit;

    public MethodInvocationVisitor(ICompilationUnit iCompilationUnit, HashMap<Integer, Variable> localToMethod) {
        collectionOfCalledMethods = new HashMap<IMethod, List<Location>>();
        collectionOfCalledUnknownMethods = new HashMap<Method, List<Location>>();
        this.iCompilationUnit = iCompilationUnit;
        this.localToMethod = localToMethod;
    }

    /**
     * Stores the call under the binding's Java element; bindings without an IMethod element are
     * dropped by addToCollection.
     */
    private void addCalledMethod(IMethodBinding methodDeclaration, Location location) {
        addToCollection(location, methodDeclaration.getJavaElement());
    }

    private void addToCollection(Location location, IJavaElement calledMethod) {
        if (calledMethod != null)
            if (calledMethod instanceof IMethod) {
                // The first call to a method creates its list. Putting the list back is harmless
                // when it already existed.
                List<Location> list = collectionOfCalledMethods.get(calledMethod);

                if (list == null)
                    list = new ArrayList<Location>();

                list.add(location);
                collectionOfCalledMethods.put((IMethod) calledMethod, list);
            }
    }

    /**
     * Declarations other than the processed one, such as methods of local or anonymous classes
     * inside it, return false so their calls are not attributed here.
     */
    public boolean visit(MethodDeclaration node) {
        if (node == theMethod)
            return true; // the very first is the node we are visiting
        return false;
    }

    public boolean visit(MethodInvocation node) {
        // TODO methods in anonymous classes must also be added
        // but not to the inner class
        // to the method that surrounds them

        if (node.resolveMethodBinding() == null) {
            // unaccessible method
            try {
                // With code assist enabled, the element at the end of the name is looked up
                // through the compilation unit. The result is accepted only when exactly one
                // element comes back, and no result or several results fall back to an unknown
                // call.
                if (SystemVisitor.useJavaCodeAssist) {
                    IJavaElement[] selectedElements;

                    // what about overloaded methods?????

                    selectedElements = iCompilationUnit.codeSelect(node.getName().getStartPosition() + node.getName().getLength(), 0);

                    if (selectedElements != null && selectedElements.length == 1) {
                        addToCollection(createNoReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()), selectedElements[0]);
                        return true;
                    } else
                        addUnknownCall(node);
                } else {
                    addUnknownCall(node);
                }
            } catch (Exception e) {
                // A failure in code select also falls back to recording the call as unknown, so no
                // call is lost to an exception.
                e.printStackTrace();
                addUnknownCall(node);
            }
            return true;
        }

        // TODO not entirely sure if this is the real declaration
        IMethodBinding methodDeclaration = node.resolveMethodBinding().getMethodDeclaration();
        // The generic declaration is used so that calls to different parameterizations of one
        // method map to the same callee.
        if (methodDeclaration == null)
            return true;

        IJavaElement javaElement = methodDeclaration.getJavaElement();

        if (javaElement == null)
            return true;

        // The handle identifier is the key under which the repository stores methods, and
        // createVariableOrMethodReceiverLocation relies on the callee being registered here first.
        String methodSignature = javaElement.getHandleIdentifier();
        if (DefaultModelRepository.getModelRepository().findMethod(methodSignature) == null) {
            Method calledMethod = DefaultModelRepository.getModelRepository().addMethod(methodSignature, new Method(methodDeclaration.getName()));
            // A callee whose element has a class-file ancestor comes from a binary library, so it
            // is attached to the unknown class.
            if (javaElement.getAncestor(IJavaElement.CLASS_FILE) != null)
                com.allenex.memoria.core.Class.getUnknownClass().addMethod(calledMethod);
        }

        Expression expression = node.getExpression();

        // A name receiver may be a local, a parameter, a field, an enum constant or a type. Static
        // calls such as Math.max have a type binding, so they skip this branch and end with an
        // unknown receiver.
        if (expression instanceof Name) {
            Name name = (Name) expression;

            IBinding resolveBinding = name.resolveBinding();
            if (resolveBinding != null && resolveBinding instanceof IVariableBinding) {
                IVariableBinding variableBinding = (IVariableBinding) name.resolveBinding();
                NamedModelElement receiver = null;

                if (!variableBinding.isField() && !variableBinding.isEnumConstant()) {
                    int variableId = variableBinding.getVariableDeclaration().getVariableId();
                    // The receiver is null when the variable id was not entered in the map, and
                    // the location is still recorded.
                    receiver = localToMethod.get(variableId);
                    addCalledMethod(methodDeclaration, createVariableOrMethodReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength(), receiver, methodSignature));
                    return true;
                } else if (variableBinding.isField()) {
                    // Enum constants and fields with no declaring class match neither branch, so
                    // they are recorded with an unknown receiver.
                    IVariableBinding declaration = variableBinding.getVariableDeclaration();

                    // do we have a field
                    if (declaration.getDeclaringClass() != null) {
                        IJavaElement field = declaration.getJavaElement();
                        // A field receiver reuses its model attribute, or one is created on the
                        // first call through that field.
                        receiver = DefaultModelRepository.getModelRepository().findAttribute(field.getHandleIdentifier());
                        if (receiver == null) {
                            receiver = DefaultModelRepository.getModelRepository().addAttribute(field.getHandleIdentifier(), new Attribute(field.getElementName()));
                            if (field.getAncestor(IJavaElement.CLASS_FILE) != null)
                                com.allenex.memoria.core.Class.getUnknownClass().addAttribute((Attribute) receiver);
                        }

                        addCalledMethod(methodDeclaration, createVariableOrMethodReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength(), receiver, methodSignature));
                        return true;
                    }
                }
            }
        } else if (expression instanceof ThisExpression) {
            addCalledMethod(methodDeclaration, createThisSuperReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()));
            return true;
        } else if (expression == null) {
            // Without an explicit receiver, as in an unqualified call, the location kind is no
            // receiver.
            addCalledMethod(methodDeclaration, createNoReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()));
            return true;
        } else if (expression instanceof MethodInvocation) {
            // For chained calls such as a().b(), the receiver recorded for b is the model method
            // for a, created if absent.
            IBinding resolveBinding = ((MethodInvocation) expression).getName().resolveBinding();
            if (resolveBinding != null) {

                // FIXME we need to handle calls with return value
                // as the receiver!!!!!!!!!!

                IJavaElement receiverElement = resolveBinding.getJavaElement();
                if (receiverElement != null) {
                    Method receiver = DefaultModelRepository.getModelRepository().findMethod(receiverElement.getHandleIdentifier());
                    if (receiver == null) {
                        receiver = DefaultModelRepository.getModelRepository().addMethod(receiverElement.getHandleIdentifier(), new Method(receiverElement.getElementName()));
                        if (receiverElement.getAncestor(IJavaElement.CLASS_FILE) != null)
                            com.allenex.memoria.core.Class.getUnknownClass().addMethod(receiver);
                    }
                    addCalledMethod(methodDeclaration, createVariableOrMethodReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength(), receiver, methodSignature));
                }
                // When the inner call's binding resolves, the call is recorded only if that
                // binding also has a Java element.
                return true;
            }
        }
        // Every other receiver expression, such as a field access, cast or parenthesized
        // expression, is recorded as an unknown receiver.
        addCalledMethod(methodDeclaration, createUnknownReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()));
        return true;
    }

    private void addUnknownCall(MethodInvocation node) {
        // The identifier serves as both arguments, so calls are grouped by simple name alone.
        Method unknownMethod = DefaultModelRepository.getModelRepository().addUnknownMethod(node.getName().getIdentifier(), node.getName().getIdentifier());
        unknownMethod.setStatute(3);
        getCall(unknownMethod).add(createNoReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()));

    }

    /**
     * Returns the live location list for the method, creating and storing it on the first call.
     */
    private List<Location> getCall(Method unknownMethod) {

        if (collectionOfCalledUnknownMethods.containsKey(unknownMethod)) {
            return collectionOfCalledUnknownMethods.get(unknownMethod);
        }

        List<Location> list = new ArrayList<Location>();
        collectionOfCalledUnknownMethods.put(unknownMethod, list);

        return list;
    }

    private Map<Method, List<Location>> collectionOfCalledUnknownMethods;

    public Map<Method, List<Location>> getCollectionOfCalledUnknownMethods() {
        return collectionOfCalledUnknownMethods;
    }

    /**
     * The callee is looked up again by signature, so it must already be registered, as the
     * invocation visit ensures.
     */
    private Location createVariableOrMethodReceiverLocation(int start, int end, NamedModelElement receiver, String methodSignature) {
        Method methodInstance = DefaultModelRepository.getModelRepository().findMethod(methodSignature);

        // enclosingElement must be set by process before any location is built.
        Location locInstance = new LocationWithReceiver(enclosingElement.getLocation().getFile(), receiver, methodInstance);
        locInstance.setStartChar(start);
        locInstance.setEndChar(end);
        return locInstance;
    }

    private Location createNoReceiverLocation(int start, int end) {
        Location locInstance = new Location(enclosingElement.getLocation().getFile(), Location.Kind.NO_RECEIVER);
        locInstance.setStartChar(start);
        locInstance.setEndChar(end);
        return locInstance;
    }

    private Location createUnknownReceiverLocation(int start, int end) {
        Location locInstance = new Location(enclosingElement.getLocation().getFile(), Location.Kind.UNKNOWN_RECEIVER);
        locInstance.setStartChar(start);
        locInstance.setEndChar(end);
        return locInstance;
    }

    private Location createThisSuperReceiverLocation(int start, int end) {
        Location locInstance = new Location(enclosingElement.getLocation().getFile(), Location.Kind.THIS_SUPER_RECEIVER);
        locInstance.setStartChar(start);
        locInstance.setEndChar(end);
        return locInstance;
    }

    public boolean visit(SuperMethodInvocation node) {
        if (node.resolveMethodBinding() == null)
            return true;
        if (node.resolveMethodBinding().getMethodDeclaration() == null)
            return true;
        addCalledMethod(node.resolveMethodBinding().getMethodDeclaration(), createThisSuperReceiverLocation(node.getName().getStartPosition(), node.getName().getStartPosition() + node.getName().getLength()));
        return true;
    }

    /**
     * this(...) and super(...) calls record the range of the whole statement rather than a name.
     */
    public boolean visit(ConstructorInvocation node) {
        if (node.resolveConstructorBinding() == null)
            return true;
        if (node.resolveConstructorBinding().getJavaElement() != null)
            addCalledMethod(node.resolveConstructorBinding(), createThisSuperReceiverLocation(node.getStartPosition(), node.getStartPosition() + node.getLength()));
        return true;
    }

    public boolean visit(SuperConstructorInvocation node) {
        if (node.resolveConstructorBinding() == null)
            return true;
        if (node.resolveConstructorBinding().getJavaElement() != null)
            addCalledMethod(node.resolveConstructorBinding(), createThisSuperReceiverLocation(node.getStartPosition(), node.getStartPosition() + node.getLength()));
        return true;
    }

    /**
     * Object creation records the range of the instantiated type's name with a no-receiver
     * location.
     */
    public boolean visit(ClassInstanceCreation node) {
        if (node.resolveConstructorBinding() == null)
            return true;
        if (node.resolveConstructorBinding().getJavaElement() != null)
            addCalledMethod(node.resolveConstructorBinding(), createNoReceiverLocation(node.getType().getStartPosition(), node.getType().getStartPosition() + node.getType().getLength()));
        return true;
    }

    /**
     * The node and enclosing element are set before accept, because the declaration check and
     * every location factory read them during the traversal.
     */
    public void process(ASTNode node, IEntityWithLocation enclosingNode) {
        theMethod = node;
        enclosingElement = enclosingNode;
        node.accept(this);
    }

    public Map<IMethod, List<Location>> getCalledMethods() {
        return collectionOfCalledMethods;
    }

}
