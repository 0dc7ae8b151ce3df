package kd.mpscmm.msplan.business.inventory;

public class InvLevel {
}
