/*
 * Declares callbacks that add or remove a member by user id and report two counts.
 */
package com.briritra.app.logic;

/**
 * 联系人interface
 */
public interface AddMemberInterface {
    public void addMember(Integer userid);
    public void minusMember(Integer userid);
    public void showCount(Integer completeCount,Integer currentCount);
}
