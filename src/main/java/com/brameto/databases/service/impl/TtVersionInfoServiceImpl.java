package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtVersionInfo;
import com.brameto.databases.mapper.TtVersionInfoMapper;
import com.brameto.databases.service.ITtVersionInfoService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 格口系统版本 服务实现类
 * </p>
 *
 */
@Service
public class TtVersionInfoServiceImpl extends ServiceImpl<TtVersionInfoMapper, TtVersionInfo> implements ITtVersionInfoService {

}
