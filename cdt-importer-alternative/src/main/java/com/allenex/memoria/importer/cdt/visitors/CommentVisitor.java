/*
 * Returns the source ranges of comments that belong to an AST node: those strictly inside the
 * node's extent plus those the CDT node-comment map assigns to it. Comment data is cached
 * statically per translation unit and rebuilt only when a different unit is passed in.
 */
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
import org.eclipse.cdt.internal.core.dom.rewrite.commenthandler.NodeCommentMap;

public class CommentVisitor
{

    /**
     * Static cache shared by all calls: the last unit seen, its node-comment map and its comment
     * array.
     */
    private static IASTTranslationUnit oldTranslationUnit;
    private static NodeCommentMap currentNodeCommentMap;
    private static IASTComment[] currentTUComments;

    /**
     * Refreshes all three cached values together so they always describe the same unit.
     */
    private static void update(IASTTranslationUnit aNewTranslationUnit)
    {
        CommentVisitor.currentTUComments = aNewTranslationUnit.getComments();
        CommentVisitor.currentNodeCommentMap = CDTASTCommenter.getCommentedNodeMap(aNewTranslationUnit);
        CommentVisitor.oldTranslationUnit = aNewTranslationUnit;
    }

    /**
     * Comparing against a null cache yields true, so the first call always builds the cache.
     */
    private static boolean needsUpdate(IASTTranslationUnit translationUnit)
    {
        return !translationUnit.equals(CommentVisitor.oldTranslationUnit);
    }

    /**
     * Comments from included files are skipped; the result order follows HashSet iteration, so it
     * is unspecified.
     */
    public static List<Location> extractComments(IASTTranslationUnit theCurrentTranslationUnit, IASTNode theNode, File theFile)
    {
        ArrayList<Location> result = new ArrayList<Location>();
        // Nodes without a file location, such as those produced by macro expansion, get an empty
        // list.
        if (theNode.getFileLocation() == null)
        {
            return result;
        }

        Set<IASTComment> theComments = new HashSet<IASTComment>();
        if (needsUpdate(theCurrentTranslationUnit))
        {
            update(theCurrentTranslationUnit);
        }

        for (IASTComment current : currentTUComments)
        {
            if (current.isPartOfTranslationUnitFile())
            {

                int commentStart = current.getFileLocation().getNodeOffset();
                int nodeStart = theNode.getFileLocation().getNodeOffset();

                int commentEnd = commentStart + current.getFileLocation().getNodeLength();
                int nodeEnd = nodeStart + theNode.getFileLocation().getNodeLength();

                // Strict bounds: for a node at 100 with length 50, a comment at 110 with length 20
                // (ending at 130) counts, but one starting at exactly 100 does not.
                if (commentStart > nodeStart && commentEnd < nodeEnd)
                {
                    theComments.add(current);
                }
            }
        }
        // The set removes duplicates where a mapped comment also lies inside the node.
        theComments.addAll(currentNodeCommentMap.getAllCommentsForNode(theNode));

        for (IASTComment theCurrentComment : theComments)
        {
            // Mapped comments can come from included files, so the same file check is applied
            // again.
            if (theCurrentComment.isPartOfTranslationUnitFile())
            {
                Location nextLocation = new Location(theFile);
                nextLocation.setStartChar(theCurrentComment.getFileLocation().getNodeOffset());
                nextLocation.setEndChar(theCurrentComment.getFileLocation().getNodeOffset()
                        + theCurrentComment.getFileLocation().getNodeLength());
                result.add(nextLocation);
            }
        }
        result.trimToSize();
        return result;

    }
}
