/*
 * Pairs a string of content with an int count named lineCou. Both are plain mutable fields, and
 * nothing here checks that the count agrees with the content.
 */
package mellevex.taskd;

public class InfoResultObject
{
    private String content;
    private int lineCou;

    public InfoResultObject(String content, int lineCou)
    {
        this.content = content;
        this.lineCou = lineCou;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public int getLineCou()
    {
        return lineCou;
    }

    public void setLineCou(int lineCou)
    {
        this.lineCou = lineCou;
    }
}
