/**
 * 角色：位置、属性和当前动作
 */
public final class Actor {
    /**
     * 方框左上角位置，单位1/256像素
     */
    public int posX;
    public int posY;

    /**
     * 属性：[1] 半高，[8] 半宽，单位像素
     */
    public int[] attributes = new int[9];

    /**
     * 当前显示的动作：0 站立，1 行走，2 跳跃
     */
    public int action;

    public final void act(int action) {
        this.action = action;
    }
}
