/*
 * Computes size and complexity figures for one method by walking its AST. The figures are a
 * cyclomatic count, the numbers of decisions, loops, catch clauses, return statements and
 * statements, and the deepest block nesting. The method given to the constructor bounds the
 * nesting walk, so the visitor must be applied to that method or to a node inside it. The getters
 * are read after the traversal. Nested type, enum and anonymous class bodies are skipped, so their
 * code adds to no figure.
 */
package com.allenex.memoria.importer.jdt.visitors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

public class MethodInformationVisitor extends ASTVisitor {

    /**
     * Starts at 1 for the single path of a branch-free method, and each if, case label, loop,
     * conditional expression and && or || adds 1. For example, a body with one if whose condition
     * is a && b ends at 3.
     */
    private int cyclo = 1;
    private int noDecisions = 0;
    private int noCatch = 0;
    private int noExits = 0;
    private int noLoops = 0;
    private int noStatements = 0;
    /**
     * Starts at 1, the depth of the method body block, so a method with no inner blocks still
     * reports 1.
     */
    private int maxNesting = 1;
    private MethodDeclaration method = null;

    public MethodInformationVisitor(MethodDeclaration method) {
        this.method = method;
    }

    public int getNumberOfComments() {
        return 0;
    }

    public int getNumberOfLoops() {
        return noLoops;
    }

    public int getNumberOfExits() {
        return noExits;
    }

    public int getNumberOfCatchClauses() {
        return noCatch;
    }

    public boolean visit(IfStatement node) {
        cyclo++;
        noDecisions++;
        return true;
    }

    /**
     * Each case label counts, including default, since default is also a SwitchCase node.
     */
    public boolean visit(SwitchCase node) {
        cyclo++;
        noDecisions++;
        return true;
    }

    public boolean visit(ForStatement node) {
        cyclo++;
        noLoops++;
        return true;
    }

    public boolean visit(DoStatement node) {
        cyclo++;
        noLoops++;
        return true;
    }

    public boolean visit(WhileStatement node) {
        cyclo++;
        noLoops++;
        return true;
    }

    public boolean visit(EnhancedForStatement node) {
        cyclo++;
        noLoops++;
        return true;
    }

    public boolean visit(ConditionalExpression node) {
        cyclo++;
        noDecisions++;
        return true;
    }

    /**
     * Only the short-circuit operators add a path; comparisons, arithmetic and the
     * non-short-circuit & and | leave the count unchanged.
     */
    public boolean visit(InfixExpression node) {
        if (node.getOperator() == InfixExpression.Operator.CONDITIONAL_AND || node.getOperator() == InfixExpression.Operator.CONDITIONAL_OR) {
            cyclo++;
        }
        return true;
    }

    public boolean visit(AnonymousClassDeclaration node) {
        return false;
    }

    public boolean visit(TypeDeclaration node) {
        return false;
    }

    public boolean visit(EnumDeclaration node) {
        return false;
    }

    public int getCyclomaticComplexity() {
        return cyclo;
    }

    public int getNumberOfDecisions() {
        return noDecisions;
    }

    public boolean visit(CatchClause node) {
        noCatch++;
        return true;
    }

    /**
     * Only explicit return statements count as exits; reaching the end of a void method or
     * throwing does not.
     */
    public boolean visit(ReturnStatement node) {
        noExits++;
        return true;
    }

    public boolean visit(Block node) {
        int newNesting = countNesting(node);

        if (maxNesting < newNesting) {
            maxNesting = newNesting;
        }

        // Adds only the direct statements of this block, so a braceless if or loop body, which
        // sits in no block, is not counted.
        noStatements += node.statements().size();
        return true;
    }

    /**
     * Walks parent links from the block up to the method and adds 1 for each enclosing block. For
     * example, a block directly under an if in the method body gets 1 for itself plus 1 for the
     * body block, giving 2.
     */
    private int countNesting(Block node) {
        int nesting = 1;
        ASTNode currentNode = node;
        // The walk ends only on reaching the constructor's method, so the block must lie inside
        // it.
        while (currentNode.getParent() != method) {
            currentNode = currentNode.getParent();
            if (currentNode.getNodeType() == ASTNode.BLOCK) {
                nesting++;
            } else if (currentNode.getNodeType() == ASTNode.IF_STATEMENT && currentNode.getParent().getNodeType() == ASTNode.IF_STATEMENT) {
                IfStatement ifStatement = (IfStatement) currentNode;
                IfStatement parentIf = (IfStatement) currentNode.getParent();

                // an "else if" counts as a nesting level unless the block is its own else part
                if (!(ifStatement.getElseStatement() != null && ifStatement.getElseStatement().equals(node)) && parentIf.getElseStatement() != null && parentIf.getElseStatement().equals(ifStatement)) {
                    // In if (a) {} else if (b) { X }, block X gets 1 for itself, 1 for the else-if
                    // link and 1 for the body block, so 3.
                    nesting++;
                }
            }
        }
        return nesting;
    }

    public int getMaxNesting() {
        return maxNesting;
    }

    public int getNumberOfStatements() {
        return noStatements;
    }

}
