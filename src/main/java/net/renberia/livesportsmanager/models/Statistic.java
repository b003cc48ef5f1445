/*
 * Holds aggregate numbers for a team as plain int fields, each with a getter and setter; nothing
 * is computed, and the setters accept any value, negatives included.
 */
package net.renberia.livesportsmanager.models;

public class Statistic {
    /**
     * score and score_adverse are kept apart from the result counts below; no code here derives
     * one from the other.
     */
    private int score;
    private int score_adverse;
    /**
     * victory, defeat and nul are independent counters, and their sum is not checked against home
     * plus outside, so whoever fills them must keep the totals consistent.
     */
    private int victory;
    private int defeat;
    private int nul;
    private int home;
    private int outside;
    /**
     * The count_ fields are tallies replaced whole by their setters; there is no increment method,
     * so adding one means reading, adding and setting back.
     */
    private int count_fault;
    private int count_essai;
    private int count_transfo;
    private int count_carton_jaune;
    private int count_carton_rouge;
    /**
     * Both goal tallies sit beside the other counts with no link to score or score_adverse.
     */
    private int count_but_marque;
    private int count_but_encaisse;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore_adverse() {
        return score_adverse;
    }

    public void setScore_adverse(int score_adverse) {
        this.score_adverse = score_adverse;
    }

    public int getVictory() {
        return victory;
    }

    public void setVictory(int victory) {
        this.victory = victory;
    }

    public int getDefeat() {
        return defeat;
    }

    public void setDefeat(int defeat) {
        this.defeat = defeat;
    }

    public int getNul() {
        return nul;
    }

    public void setNul(int nul) {
        this.nul = nul;
    }

    public int getHome() {
        return home;
    }

    public void setHome(int home) {
        this.home = home;
    }

    public int getOutside() {
        return outside;
    }

    public void setOutside(int outside) {
        this.outside = outside;
    }

    public int getCount_fault() {
        return count_fault;
    }

    public void setCount_fault(int count_fault) {
        this.count_fault = count_fault;
    }

    public int getCount_essai() {
        return count_essai;
    }

    public void setCount_essai(int count_essai) {
        this.count_essai = count_essai;
    }

    public int getCount_transfo() {
        return count_transfo;
    }

    public void setCount_transfo(int count_transfo) {
        this.count_transfo = count_transfo;
    }

    public int getCount_carton_jaune() {
        return count_carton_jaune;
    }

    public void setCount_carton_jaune(int count_carton_jaune) {
        this.count_carton_jaune = count_carton_jaune;
    }

    public int getCount_carton_rouge() {
        return count_carton_rouge;
    }

    public void setCount_carton_rouge(int count_carton_rouge) {
        this.count_carton_rouge = count_carton_rouge;
    }

    public int getCount_but_marque() {
        return count_but_marque;
    }

    public void setCount_but_marque(int count_but_marque) {
        this.count_but_marque = count_but_marque;
    }

    public int getCount_but_encaisse() {
        return count_but_encaisse;
    }

    public void setCount_but_encaisse(int count_but_encaisse) {
        this.count_but_encaisse = count_but_encaisse;
    }
}
