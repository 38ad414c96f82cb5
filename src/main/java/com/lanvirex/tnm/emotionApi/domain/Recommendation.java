package com.lanvirex.tnm.emotionApi.domain;

public class Recommendation {

}
